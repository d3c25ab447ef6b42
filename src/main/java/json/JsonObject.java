package json;

import com.alibaba.fastjson.JSONObject;

/**
 * A parsed JSON object. A missing key reads as null, and as 0 through getInt.
 */
public class JsonObject {
    private final JSONObject object;

    JsonObject(JSONObject object) {
        this.object = object;
    }

    public String getString(String key) {
        return object.getString(key);
    }

    public int getInt(String key) {
        return object.getIntValue(key);
    }

    public Boolean getBoolean(String key) {
        return object.getBoolean(key);
    }

    public Object getValue(String key) {
        return object.get(key);
    }

    public boolean containsKey(String key) {
        return object.containsKey(key);
    }
}
