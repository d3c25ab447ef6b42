/*
 * Wraps one named, private SharedPreferences file. Reads pick a typed getter from the runtime type
 * of the default value, and writes pick a typed setter from the runtime type of the value. Every
 * write, remove and clear commits at once.
 */
package com.torvelor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesHelper {
    private SharedPreferences sharedPreferences;
    /**
     * One editor is created in the constructor and reused by every write.
     */
    private SharedPreferences.Editor editor;

    public SharedPreferencesHelper(Context context, String key){
        sharedPreferences = context.getSharedPreferences(key,Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * For example, a default of 0 reads through getInt; a null default, or one of any other type,
     * reads through getString with a null default.
     */
    public Object getSharedPreference(String key,Object defaultObject){
        if(defaultObject instanceof String){
            return sharedPreferences.getString(key,(String)defaultObject);
        }else if (defaultObject instanceof Integer){
            return sharedPreferences.getInt(key,(Integer)defaultObject);
        }else if(defaultObject instanceof Boolean){
            return sharedPreferences.getBoolean(key,(Boolean)defaultObject);
        }else if(defaultObject instanceof Float){
            return sharedPreferences.getFloat(key,(Float)defaultObject);
        }else if(defaultObject instanceof Long){
            return sharedPreferences.getLong(key,(Long)defaultObject);
        }
        return sharedPreferences.getString(key, null);
    }

    /**
     * Values that are not String, Integer, Boolean, Float or Long are stored as their toString
     * text.
     */
    public void put(String key,Object object){
        if(object instanceof String){
            editor.putString(key,(String)object);
        }else if(object instanceof Integer){
            editor.putInt(key,(Integer)object);
        }else if(object instanceof Boolean){
            editor.putBoolean(key,(Boolean)object);
        }else if(object instanceof Float){
            editor.putFloat(key,(Float)object);
        }else if(object instanceof  Long){
            editor.putLong(key,(Long)object);
        }else{
            editor.putString(key, object.toString());
        }
        // commit writes synchronously, so the value is persisted by the time put returns.
        editor.commit();
    }

    public void remove(String key){
        editor.remove(key);
        editor.commit();
    }

    public void clear(){
        editor.clear();
        editor.commit();
    }

    public Map<String,?> getAll(){
        return sharedPreferences.getAll();
    }

    /**
     * True whenever the key exists, whatever type its value has; startABTest uses it to test for
     * the "hasGetABTest" marker.
     */
    public Boolean contain(final String key){
        return sharedPreferences.contains(key);
    }
}
