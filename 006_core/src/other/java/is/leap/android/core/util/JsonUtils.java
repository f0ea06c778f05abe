/*
 * Static helpers that read values from org.json objects with null-tolerant rules and convert
 * between JSON objects, maps, lists and SparseBooleanArray. Getters return null for a missing key
 * or null object instead of throwing, while a present value of the wrong type still raises
 * JSONException. toMap and toJsonObject form the round trip that mergeToString uses to overlay map
 * entries on a JSON object.
 */
package is.leap.android.core.util;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import is.leap.android.core.CoreLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Checks that each listed key is present and throws on the first one missing; a null object or
     * an empty key array passes without any check.
     */
    public static void requireKeys(JSONObject jsonObject, String[] keys) throws JSONException {
        if((jsonObject == null) || (keys == null) || (keys.length == 0)){ return; }

        for(String key : keys){
            if(!jsonObject.has(key)){
                throw new JSONException("Missing Mandatory key " + key);
            }
        }
    }

    /**
     * Returns null only when the object or key is absent; a present value that cannot be read as
     * an int still throws JSONException.
     */
    public static Integer getInteger(JSONObject jsonObject, String key) throws JSONException {
        if((jsonObject == null) || (!jsonObject.has(key))){
            return null;
        }
        return jsonObject.getInt(key);
    }

    /**
     * Copies only String, Integer, Long, Boolean and Double values; nested objects, arrays and
     * JSON null are dropped from the result.
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        Map<String, Object> map = new HashMap<>();
        Iterator<?> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = jsonObject.get(key);

            if (value instanceof String) {
                map.put(key, jsonObject.getString(key));
                continue;
            }

            if (value instanceof Integer) {
                map.put(key, jsonObject.getInt(key));
            }

            if (value instanceof Long) {
                map.put(key, jsonObject.getLong(key));
            }

            if (value instanceof Boolean) {
                map.put(key, jsonObject.getBoolean(key));
            }

            if (value instanceof Double) {
                map.put(key, jsonObject.getDouble(key));
            }
        }

        return map;
    }

    public static Map<String, String> toStringMap(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        return toStringMap(jsonObject, null);
    }

    /**
     * With a null key the object itself is flattened; otherwise the nested object under that key
     * is read.
     */
    public static Map<String, String> toStringMap(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        Map<String, String> map = new HashMap<>();

        JSONObject mapJsonObject = key == null ? jsonObject : jsonObject.optJSONObject(key);

        // A nested object must be present and non-empty; the top-level object is always read.
        if ((key != null) && ((mapJsonObject == null) || (mapJsonObject.length() == 0))) {
            // A missing or empty nested object gives null, whereas an empty top-level object gives
            // an empty map.
            return null;
        }

        Iterator<?> keys = mapJsonObject.keys();

        while (keys.hasNext()) {
            String entryKey = (String) keys.next();
            String value = mapJsonObject.getString(entryKey);
            map.put(entryKey, value);
        }

        return map;
    }

    public static Boolean getBoolean(JSONObject jsonObject, String key) throws JSONException {
        if((jsonObject == null) || (!jsonObject.has(key))){
            return null;
        }
        return jsonObject.getBoolean(key);
    }

    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        if ((jsonObject == null) || (!jsonObject.has(key))) {
            return null;
        }
        return jsonObject.getString(key);
    }

    /**
     * When optional, a missing or non-array value gives null; when required, getJSONArray throws
     * instead.
     */
    public static List<String> getStringList(JSONObject jsonObject, String key, boolean isOptional) throws JSONException {
        JSONArray jsonArray;
        List<String> stringList = null;

        if(isOptional) {
            jsonArray = jsonObject.optJSONArray(key);
        } else{
            jsonArray = jsonObject.getJSONArray(key);
        }

        if(jsonArray != null){
            stringList = new ArrayList<>();
            for(int i=0; i < jsonArray.length();i++){
                String item = jsonArray.getString(i);
                // Empty strings and the literal text "null" are left out, so the list can be
                // shorter than the array.
                if(isNullString(item)) { continue; }
                stringList.add(item);
            }
        }
        return stringList;
    }

    private static boolean isNullString(String str){
        if((str == null) || (str.isEmpty())) { return true; }

        return "null".equals(str);
    }

    /**
     * Unlike getStringList, every element is kept, and one that cannot be read as an int throws
     * JSONException.
     */
    public static List<Integer> getIntegerList(JSONObject jsonObject, String key, boolean isOptional) throws JSONException {
        JSONArray jsonArray = null;
        List<Integer> list = null;

        if(isOptional) {
            jsonArray = jsonObject.optJSONArray(key);
        } else{
            jsonArray = jsonObject.getJSONArray(key);
        }

        if(jsonArray != null){
            list = new ArrayList<>();
            for(int i=0; i < jsonArray.length(); i++){
                list.add(jsonArray.getInt(i));
            }
        }
        return list;
    }

    /**
     * Malformed text is logged and turned into null, so callers see null both for empty input and
     * for bad JSON.
     */
    public static JSONObject parseJsonObject(String jsonString){
        if(StringUtils.isNullOrEmpty(jsonString)){ return null; }

        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            CoreLogger.logError(e.getMessage());
        }
        return null;
    }

    /**
     * An empty map gives null, not an empty object, and putOpt skips entries whose value is null.
     */
    public static JSONObject toJsonObject(Map<String, Object> map) throws JSONException {
        if((map == null)||(map.isEmpty())) { return null; }

        JSONObject jsonObject = new JSONObject();
        for(Map.Entry<String, Object> entry : map.entrySet()){
            jsonObject.putOpt(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }

    /**
     * Each key must be the decimal text of an int, e.g. {"3":true} sets index 3 to true; a
     * non-numeric key throws NumberFormatException from Integer.parseInt.
     */
    public static SparseBooleanArray toSparseBooleanArray(JSONObject jsonObject) throws JSONException {
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
        if(jsonObject == null){ return sparseBooleanArray; }

        String key;
        Iterator<?> keys = jsonObject.keys();
        while(keys.hasNext()) {
            key = (String) keys.next();
            boolean value = jsonObject.getBoolean((key));
            sparseBooleanArray.put(Integer.parseInt(key), value);
        }

        return sparseBooleanArray;
    }

    /**
     * Map entries override source keys of the same name, e.g. source {"a":1,"b":"x"} with map
     * {b:"y"} gives {"a":1,"b":"y"}; since toMap keeps only scalar values, nested objects and
     * arrays in the source are lost.
     */
    public static String mergeToString(JSONObject sourceJSONObject, Map<String, Object> destinationMap) {
        if(destinationMap == null || destinationMap.isEmpty()) {
            return toStringOrNull(sourceJSONObject);
        }
        try {
            Map<String, Object> sourceMap = sourceJSONObject == null ? new HashMap<>() : toMap(sourceJSONObject);
            for(Map.Entry<String, Object> stringObjectEntry : destinationMap.entrySet()) {
                sourceMap.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
            sourceJSONObject = toJsonObject(sourceMap);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return toStringOrNull(sourceJSONObject);
    }

    private static String toStringOrNull(JSONObject jsonObject) {
        // An empty object gives null, so a merge that ends up empty yields null.
        return jsonObject != null && jsonObject.length() != 0 ? jsonObject.toString(): null;
    }

    public static void splitByType(JSONObject measurementJsonObject, Map<String, Long> counters,
                                   Map<String, String> infos) throws JSONException {
        if((measurementJsonObject == null) || (measurementJsonObject.length() == 0)) {
            return;
        }

        String key;
        Object object;

        Iterator<?> keys = measurementJsonObject.keys();
        while(keys.hasNext()) {
            key = (String) keys.next();
            object = measurementJsonObject.get(key);

            // Only values held as Long go to counters, so numbers parsed as Integer or Double are
            // not stored in either map.
            if(object instanceof Long) {
                counters.put(key, (Long) object);
            }
            else if(object instanceof String) {
                infos.put(key, String.valueOf(object));
            }
        }
    }
}
