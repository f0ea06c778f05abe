/*
 * Static helpers that turn org.json objects and arrays into Java collections and back, mostly
 * returning null instead of throwing when an input or key is absent. The array readers share
 * isBlankOrNullLiteral to drop empty and "null" elements. mergeToJsonString works through toMap,
 * toJsonObject and toJsonString. extractValues splits a flat object into numeric and string maps.
 * The class holds no state, so its methods can be called in any order.
 */
package is.leap.android.core;

import android.util.SparseBooleanArray;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Stops at the first absent key, so the message names only that key. A null object or an empty
     * key list passes unchecked. has() is true for a key holding JSON null, so such a key counts
     * as present.
     */
    public static void checkMandatoryKeys(JSONObject jsonObject, String[] mandatoryKeys) throws JSONException {
        if (jsonObject == null || mandatoryKeys == null || mandatoryKeys.length == 0) return;
        for (String key : mandatoryKeys) {
            if (!jsonObject.has(key)) {
                throw new JSONException("Missing Mandatory key " + key);
            }
        }
    }

    /**
     * Gives null only for a null object or an absent key; a present value that getInt cannot read
     * as an int, JSON null included, throws.
     */
    public static Integer getInteger(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject != null && jsonObject.has(key))
            return jsonObject.getInt(key);
        else return null;
    }

    /**
     * Keeps only String, Integer, Long, Boolean and Double values; nested objects, arrays and JSON
     * null match no check and are dropped, so {"a":1,"b":{"c":2},"d":null} becomes {a=1}.
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return null;
        Map<String, Object> retMap = new HashMap<>();
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object o = jsonObject.get(key);
            if (o instanceof String) {
                retMap.put(key, jsonObject.getString(key));
            } else {
                if (o instanceof Integer)
                    retMap.put(key, jsonObject.getInt(key));
                if (o instanceof Long)
                    retMap.put(key, jsonObject.getLong(key));
                if (o instanceof Boolean)
                    retMap.put(key, jsonObject.getBoolean(key));
                if (o instanceof Double)
                    retMap.put(key, jsonObject.getDouble(key));
            }

        }
        return retMap;
    }

    /**
     * Goes through toNestedStringMap with no nested key, so an empty object gives an empty map
     * rather than null.
     */
    public static Map<String, String> toStringMap(JSONObject jsonObject) throws JSONException {
        if(jsonObject == null)
            return null;
        return toNestedStringMap(jsonObject, null);
    }

    public static Map<String, String> toNestedStringMap(JSONObject jsonObject, String nestedKey) throws JSONException {
        if(jsonObject == null)
            return null;

        Map<String, String> retMap = new HashMap<>();
        // With a nested key, a child that is missing, not an object, or empty yields null.
        if(nestedKey != null) {
            jsonObject = jsonObject.optJSONObject(nestedKey);
            if(jsonObject == null || jsonObject.length() == 0)
                return null;
        }

        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // getString coerces non-strings to text, so {"n":2} maps n to "2" and a nested object
            // becomes its JSON text.
            String value = jsonObject.getString(key);
            retMap.put(key, value);
        }
        return retMap;
    }

    public static Boolean getBoolean(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject != null && jsonObject.has(key))
            return jsonObject.getBoolean(key);
        else return null;
    }

    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject != null && jsonObject.has(key))
            return jsonObject.getString(key);
        else return null;
    }

    /**
     * @param jsonObject parent {@link JSONObject}
     * @param key        to get the {@link JSONArray}
     * @param optional   true: use {@link JSONObject#optJSONArray(String)}
     *                   false: use {@link JSONObject#getJSONArray(String)}
     * @return {@link Set} of elements that are neither empty nor "null", or null
     * @throws JSONException if its a required field and the key is not present
     */
    public static Set<String> getStringSet(JSONObject jsonObject, String key, boolean optional) throws JSONException {
        JSONArray jsonArr;

        // jsonObject must be non-null. In optional mode a missing key or a non-array value gives
        // null, which is returned as is.
        if (optional)
            jsonArr = jsonObject.optJSONArray(key);
        else
            jsonArr = jsonObject.getJSONArray(key);

        Set<String> stringSet = null;

        if (jsonArr != null) {
            stringSet = new HashSet<>();
            String val;

            for (int i = 0; i < jsonArr.length(); i++) {
                // getString reports a JSON null element as the text "null", which the check drops
                // along with empty strings; duplicates collapse, so ["a","","a",null] gives {a}.
                val = jsonArr.getString(i);

                if (!JsonUtils.isBlankOrNullLiteral(val))
                    stringSet.add(val);
            }
        }

        return stringSet;

    }

    /**
     * A null or empty set gives null, not an empty array; element order follows the set's
     * iteration order.
     */
    public static JSONArray toJsonArray(Set<String> set) {
        if (set == null || set.isEmpty())
            return null;

        JSONArray jsonArray = new JSONArray();
        for (String s : set) {
            jsonArray.put(s);
        }

        return jsonArray;
    }

    /**
     * Filters the same way as getStringSet, on an array the caller already holds; an array holding
     * only blank entries gives an empty set, not null.
     */
    public static Set<String> toStringSet(JSONArray jsonArray) throws JSONException {

        Set<String> stringSet = null;

        if (jsonArray != null) {
            stringSet = new HashSet<>();
            String val;
            for (int i = 0; i < jsonArray.length(); i++) {
                val = jsonArray.getString(i);
                if (!JsonUtils.isBlankOrNullLiteral(val))
                    stringSet.add(val);
            }
        }

        return stringSet;

    }

    /**
     * @param jsonArray {@link JSONArray} of string elements
     * @return {@link List} of elements that are neither empty nor "null", or null
     */
    public static List<String> toStringList(JSONArray jsonArray) throws JSONException {

        List<String> stringList = null;

        if (jsonArray != null) {
            stringList = new ArrayList<>();
            String val;
            // Unlike the set readers, this keeps duplicates and array order, so ["b","a","b"]
            // gives [b, a, b].
            for (int i = 0; i < jsonArray.length(); i++) {
                val = jsonArray.getString(i);
                if (!JsonUtils.isBlankOrNullLiteral(val))
                    stringList.add(val);
            }
        }

        return stringList;

    }

    /**
     * @param jsonObject parent {@link JSONObject}
     * @param key        to get the {@link JSONArray}
     * @param optional   true: use {@link JSONObject#optJSONArray(String)}
     *                   false: use {@link JSONObject#getJSONArray(String)}
     * @return {@link List} of elements that are neither empty nor "null", or null
     * @throws JSONException if its a required field and the key is not present
     */
    public static List<String> getStringList(JSONObject jsonObject, String key, boolean optional) throws JSONException {
        JSONArray jsonArr;

        if (optional)
            jsonArr = jsonObject.optJSONArray(key);
        else
            jsonArr = jsonObject.getJSONArray(key);

        return toStringList(jsonArr);

    }

    //region Common
    public static boolean isBlankOrNullLiteral(String str) {
        // The text "null" is treated as missing because that is how getString reports a JSON null
        // element.
        return str == null || str.isEmpty() || "null".equals(str);
    }

    public static JSONObject parseJsonObject(String jsonString) {
        // Malformed text is logged and yields null, the same result as null or empty input.
        if (StringUtils.isNullOrEmpty(jsonString))
            return null;

        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            Logger.logCoreInfo(e.getMessage());
        }

        return null;
    }

    /**
     * putOpt skips entries whose key or value is null. Values are stored as given, so a NaN or
     * infinite Double makes it throw JSONException.
     */
    public static JSONObject toJsonObject(Map<String, Object> map) throws JSONException {
        if (map == null || map.isEmpty())
            return null;

        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            jsonObject.putOpt(entry.getKey(), entry.getValue());
        }

        return jsonObject;
    }

    /**
     * Unlike toMap, a null object gives an empty map; every value must read as a boolean, or
     * getBoolean throws.
     */
    public static Map<String, Boolean> toBooleanMap(JSONObject jsonObject) throws JSONException {
        Map<String, Boolean> retMap = new HashMap<>();
        if (jsonObject == null) return retMap;
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Boolean val = jsonObject.getBoolean(key);

            retMap.put(key, val);
        }
        return retMap;
    }

    /**
     * Keys must be decimal integer text: {"3":true} sets index 3 to true, while a non-numeric key
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static SparseBooleanArray toSparseBooleanArray(JSONObject jsonObject) throws JSONException {

        SparseBooleanArray array = new SparseBooleanArray();
        if (jsonObject == null) return array;

        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            boolean val = jsonObject.getBoolean(key);

            array.put(Integer.parseInt(key), val);
        }

        return array;

    }

    /**
     * @param baseJson   Json the key-values are merged into
     * @param extraProps Key-Value to be added to the Json
     * @return Merged Json String
     */
    public static String mergeToJsonString(JSONObject baseJson, Map<String, Object> extraProps) {
        if (extraProps == null || extraProps.isEmpty())
            return toJsonString(baseJson);

        Map<String, Object> mergedMap;
        try {
            if (baseJson == null) {
                mergedMap = new HashMap<>();
            } else {
                // Only toMap's scalar values survive, so base {"a":1,"b":{"c":2}} merged with
                // {"d":"x"} gives {"a":1,"d":"x"}.
                mergedMap = toMap(baseJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // If the base cannot be converted, the extras are not applied.
            return toJsonString(baseJson);
        }

        String key;
        Object value;

        try {

            for (Map.Entry<String, Object> entry : extraProps.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                // An extra value replaces a base value under the same key.
                mergedMap.put(key, value);
            }

            // A null value in extraProps overwrites the old value and is then skipped by putOpt,
            // so that key disappears from the output.
            return toJsonString(toJsonObject(mergedMap));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return toJsonString(baseJson);
    }

    /**
     * An empty object gives null rather than "{}".
     */
    public static String toJsonString(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() == 0)
            return null;

        return jsonObject.toString();
    }
    //endregion

    // Splits the top-level values into numeric and string values; string values with a
    // "timeStamp_" companion key are turned into a number via their timestamp
    public static void extractValues(JSONObject jsonObj, Map<String, Long> longValues,
                                     Map<String, String> stringValues) throws JSONException {
        // Both maps must be non-null whenever the object has entries.
        if (jsonObj == null || jsonObj.length() == 0)
            return;

        Iterator<String> keys = jsonObj.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObj.get(key);

            // Companion keys are only read through their base key, never stored.
            if (key.startsWith("timeStamp_"))
                continue;

            // Boolean, Double, nested and JSON null values match no branch and land in neither
            // map.
            if (value instanceof Long) {
                longValues.put(key, (Long) value);
            } else if (value instanceof Integer) {
                // Integers are widened, so {"count":3} stores 3L.
                Long val = ((Integer) value).longValue();
                longValues.put(key, val);
            } else if (value instanceof String) {
                String timeStampKey = "timeStamp_" + key;
                if (jsonObj.has(timeStampKey)) {

                    // A string with a companion key goes only to longValues, stored as what
                    // LeapCoreCache.getElapsedSecondsSince returns for the parsed date. If the
                    // date does not parse, the key lands in neither map.
                    Date date = AppUtils.parseUtcDate((String) jsonObj.get(timeStampKey));

                    if (date != null) {
                        long val = LeapCoreCache.getElapsedSecondsSince(date);
                        longValues.put(key, val);
                    }
                } else {
                    stringValues.put(key, String.valueOf(value));
                }

            }
        }
    }

}
