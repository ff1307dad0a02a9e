package com.bm.sc.util.format;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts between JSON and plain collections. JSON objects become LinkedHashMap (a HashMap that
 * keeps the key order), arrays become ArrayList, and other values are kept as org.json gives them
 * (String, Integer, Long, Double, Boolean, JSONObject.NULL).
 */
public class Mapper {

    public static <V> HashMap<String, V> jsonToMap(JSONObject json) throws JSONException {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return (HashMap<String, V>) map;
    }

    /**
     * Text that is not a JSON object (including a JSON array, "" or null) gives an empty map.
     */
    public static <V> HashMap<String, V> jsonToMap(String json) {
        try {
            return jsonToMap(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return new LinkedHashMap<>();
        }
    }

    public static <V> ArrayList<V> jsonToList(JSONArray json) throws JSONException {
        ArrayList<Object> list = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJson(json.get(i)));
        }
        return (ArrayList<V>) list;
    }

    /**
     * Text that is not a JSON array (including "" or null) gives an empty list.
     */
    public static <V> ArrayList<V> jsonToList(String json) {
        try {
            return jsonToList(new JSONArray(json));
        } catch (JSONException | NullPointerException e) {
            return new ArrayList<>();
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray) return jsonToList((JSONArray) value);
        return value;
    }

    /**
     * Nested maps, collections and arrays (int[] too) become JSON objects and arrays. Keys are
     * written with String.valueOf, and text-like values (Editable, StringBuilder, ...) as text.
     */
    public static JSONObject mapToJSON(Map map) {
        JSONObject json = new JSONObject();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            try {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            } catch (JSONException e) {
                // only a NaN or infinite number is refused; it is left out
            }
        }
        return json;
    }

    public static JSONArray collectionToJSON(Collection collection) {
        JSONArray json = new JSONArray();
        for (Object item : collection) {
            json.put(toJson(item));
        }
        return json;
    }

    private static Object toJson(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Map) return mapToJSON((Map) value);
        if (value instanceof Collection) return collectionToJSON((Collection) value);
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                json.put(toJson(Array.get(value, i)));
            }
            return json;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String
                || value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL) {
            return value;
        }
        return value.toString();
    }

    /**
     * "key=value" pairs joined by "&", both sides URL-encoded in UTF-8. A nested map is written as
     * its JSON text and a null value as "".
     */
    public static String mapToQueryString(Map map) {
        StringBuilder sb = new StringBuilder();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = entry.getValue();
            String text = value == null ? "" : (value instanceof Map || value instanceof Collection
                    || value.getClass().isArray()) ? toJson(value).toString() : value.toString();
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(String.valueOf(entry.getKey()))).append('=').append(encode(text));
        }
        return sb.toString();
    }

    /**
     * Reads "a=1&b=x%20y" (a leading "?" is dropped) into {a=1, b=x y}. A pair without "=" maps to
     * "".
     */
    public static Map<String, String> queryStringToMap(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        if (query.startsWith("?")) query = query.substring(1);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    /**
     * Replaces every value of the map by its text in place; null becomes "".
     */
    public static void sanitizeToString(Map map) {
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = entry.getValue();
            entry.setValue(value == null || value == JSONObject.NULL ? "" : value.toString());
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
