/*
 * Static JSON entry points over fastjson: parsing wraps fastjson's object in JsonObject so callers
 * read keys through it, writing returns fastjson's string unchanged, and the feature variant
 * unwraps a JsonFeature into the fastjson SerializerFeature it carries.
 */
package json;

import com.alibaba.fastjson.JSON;

import java.util.List;

import serializer.JsonFeature;

/**
 * The project's JSON entry points, handed on to fastjson.
 */
public class JsonHelper {
    public static JsonObject parse(String text) {
        return parseObject(text);
    }

    public static JsonObject parseObject(String text) {
        return new JsonObject(JSON.parseObject(text));
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static String toJsonStringWithFeature(Object object, JsonFeature feature) {
        return JSON.toJSONString(object, feature.feature);
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        return JSON.parseArray(text, clazz);
    }
}
