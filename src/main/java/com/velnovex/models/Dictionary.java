/*
 * Wraps org.json's JSONObject so that reads and writes do not throw: a missing key returns a
 * default, and a failing conversion prints a stack trace and returns a fallback. It adds helpers
 * for dates stored as whole seconds, byte lists, arrays of nested dictionaries or
 * VelnovexSerialization objects, and recursive conversion of the JSON tree into plain Java maps
 * and lists. Objects are written through toDictionary and read back through getArray, which builds
 * a fresh instance per element and calls fromDictionary on it.
 */
package com.velnovex.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dictionary extends JSONObject {

    public Dictionary() {
        super();
    }

    public Dictionary(String json) throws JSONException {
        super(json);
    }

    /**
     * Checks has first, so a missing key yields null instead of the JSONException the base class
     * throws.
     */
    public Object get(String name) {
        Object ret = null;
        if (!this.has(name))
            return ret;

        try {
            ret = super.get(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns an empty string both for a missing key and for a read that fails.
     */
    public String getString(String name) {
        String ret = "";
        if (!this.has(name))
            return ret;

        try {
            ret = super.getString(name);
            if (ret == null)
                ret = "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * The default applies only when the key is absent; a present key whose read fails still
     * returns an empty string, not def.
     */
    public String getString(String name, String def) {
        if (!this.has(name))
            return def;
        String ret = "";
        try {
            ret = super.getString(name);
            if (ret == null)
                ret = "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads as a double and narrows to float, so very precise values lose digits; missing or
     * unreadable keys give 0.
     */
    public float getFloat(String name) {
        float ret = 0;
        if (!this.has(name))
            return ret;

        try {
            ret = (float) super.getDouble(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * As with getString(name, def), def is returned only for a missing key; a present value that
     * cannot be read as a number gives 0.
     */
    public float getFloat(String name, float def) {
        if (!this.has(name))
            return def;
        float ret = 0;
        try {
            ret = (float) super.getDouble(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Missing keys and values the base getInt cannot convert both give 0.
     */
    public int getInt(String name) {
        int ret = 0;
        if (!this.has(name))
            return ret;

        try {
            ret = super.getInt(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    public int getInt(String name, int def) {
        if (!this.has(name))
            return def;
        int ret = 0;
        try {
            ret = super.getInt(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * False for a missing key or a value the base class cannot read as a boolean.
     */
    public boolean getBoolean(String name) {
        boolean ret = false;
        if (!this.has(name))
            return ret;

        try {
            ret = super.getBoolean(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Each put overload returns this object on success and null when the base put throws, for
     * example for a null name or a non-finite double; the exception is only printed.
     */
    public JSONObject put(String name, boolean value) {
        JSONObject ret = null;
        try {
            ret = super.put(name, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }


    public JSONObject put(String name, long value) {
        JSONObject ret = null;
        try {
            ret = super.put(name, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public JSONObject put(String name, Object value) {
        JSONObject ret = null;

        try {
            ret = super.put(name, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public JSONObject put(String name, int value) {
        JSONObject ret = null;

        try {
            ret = super.put(name, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }


    public JSONObject put(String name, double value) {
        JSONObject ret = null;

        try {
            ret = super.put(name, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }


    /**
     * Stores whole seconds, dropping milliseconds: a DateTime at 2500 ms is stored as 2 and read
     * back by getDateTime as 2000 ms. A null date leaves any existing value under the key
     * untouched.
     */
    public void putDate(String key, DateTime obj) {
        if (obj == null)
            return;
        put(key, obj.getMillis() / 1000);
    }

    /**
     * Falls back to the current time when the key is missing, the stored seconds are below 1, or
     * the value cannot be read as a long; otherwise multiplies seconds back to milliseconds.
     */
    public DateTime getDateTime(String key) {
        DateTime dt;
        try  {
            if (!this.has(key)) {
                dt = DateTime.now();
            }
            else {
                long seconds = this.getLong(key);
                if (seconds < 1) {
                    dt = DateTime.now();
                }
                else {
                    dt = new DateTime(seconds * 1000);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return DateTime.now();
        }
        return dt;
    }

    /**
     * Puts the list object itself rather than a JSONArray, which is why getByteArray also accepts
     * an ArrayList.
     */
    public void putByteArray(String key, List<Byte> arr) {
        put(key, arr);
    }

    public ArrayList<Byte> getByteArray(String key) {

        ArrayList<Byte> ret = new ArrayList<Byte>();
        if (!this.has(key))
            return ret;

        try {
            // It might have got converted to a ArrayList, and not still a JsonArray
            Object obj = this.get(key);
            if (obj instanceof ArrayList) {
                ret.addAll((ArrayList<Byte>)obj);
            }
            else if (obj instanceof String) {
                // Handles a list rendered as text: "[1, -2, 3]" loses its brackets and splits on a
                // comma followed by whitespace into 1, -2 and 3. A value outside -128..127 makes
                // Byte.valueOf throw, and the bytes parsed before it are returned.
                String arrStrings[] = ((String)obj).replace("[","").replace("]","").split(",\\s");
                List<String> listStrings = Arrays.asList(arrStrings);
                for (String item : listStrings) {
                    ret.add(Byte.valueOf(item));
                }
            }
            else {
                // Other shapes are read as a JSONArray of numbers narrowed through double to byte,
                // which wraps out-of-range values: 200 becomes -56.
                JSONArray jsonArr = getJSONArray(key);
                for (int i = 0; i < jsonArr.length(); i++) {
                    ret.add(Double.valueOf(jsonArr.getDouble(i)).byteValue());
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Dictionaries go into the array as objects, so they nest as JSON rather than as strings.
     */
    public void putDictionaryArray(String key, ArrayList<Dictionary> array) {
        JSONArray jArr = new JSONArray();
        for (Dictionary dict : array) {
            jArr.put(dict);
        }
        this.put(key,jArr);
    }

    public <T extends VelnovexSerialization> void putArray(String key, List<T> array, boolean forPersisting) {
        JSONArray jArr = new JSONArray();
        // Holding the list's monitor while iterating keeps other code that synchronizes on the
        // same list from changing it during serialization.
        synchronized (array) {

        for (T ser : array) {
            jArr.put(ser.toDictionary(forPersisting));
        }
        }
        this.put(key,jArr);
    }

    public void putStringArray(String key, List<String> stringArr) {
        JSONArray jArr = new JSONArray();
        for (String item : stringArr) {
            jArr.put(item);
        }
        this.put(key,jArr);
    }

    public List<String> getStringArray(String key) {
        ArrayList<String> ret = new ArrayList<String>();
        if (!this.has(key)) {
            return ret;
        }

        try {
            JSONArray jArr = this.getJSONArray(key);
            for (int i = 0; i < jArr.length(); i++) {
                ret.add(jArr.getString(i));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Each element must be a JSON object; it is reparsed into a new Dictionary and handed to a
     * fresh instance made by newInstance, which needs a public no-argument constructor. Any
     * failure stops the loop and returns the elements built so far.
     */
    public <T extends VelnovexSerialization> List<T> getArray(String key, Class<T> objClass) {
        ArrayList<T> arr = new ArrayList<T>();
        if (!this.has(key)) {
            return arr;
        }

        try {
            JSONArray jArr = this.getJSONArray(key);

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = (JSONObject)jArr.get(i);
                Dictionary dic = new Dictionary(jObj.toString());
                T obj = objClass.newInstance();
                obj.fromDictionary(dic);
                arr.add(obj);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return arr;
    }

    /**
     * Returns an empty map when passed JSONObject.NULL or when conversion throws.
     */
    private Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> retMap = new HashMap<String, Object>();
        try {
            if(json != JSONObject.NULL) {
                retMap = toMap(json);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return retMap;
    }

    /**
     * Recursively replaces nested JSONArrays with lists and JSONObjects with maps; being a
     * HashMap, the result does not keep key order.
     */
    public Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap();
        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * A failure part way through returns the elements converted so far instead of throwing.
     */
    public List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList();
        try {
            for(int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if(value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                }
                else if(value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                }
                list.add(value);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    public Map<String, Object> toMap() {
        return jsonToMap(this);
    }

}
