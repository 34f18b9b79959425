/*
 * Layers a second map of default values under the key-value data inherited from JGSMDDataStruct,
 * so a lookup that finds nothing, or null, in the main data can fall back to gDefaults. Most read
 * methods take a pending flag, passed on to the base class, and a defaults flag that switches the
 * fallback on; the overloads that override base methods switch it on, while remove and clear leave
 * defaults alone unless asked. Typed getters pass the chosen value through the JGSMDHObject
 * converters. loadFromProperties and saveToProperties move both tiers to and from a Properties
 * object, tagging each value with a type prefix and, for defaults, an extra "default." prefix.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.containers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;

public class JGSMDDataStructExt extends JGSMDDataStruct
    {
    
    /**
     * Default values, ordered by JGSMDStringComparator. Entries may hold null, which is why
     * existence checks fall back to containsKey. setDefault, clear(true) and remove(key, true)
     * leave it unchanged while isLocked() is true, but select writes into another struct's map
     * directly.
     */
    public TreeMap<String, Object> gDefaults = new TreeMap<String, Object>(new JGSMDStringComparator());
    
    /**
     * Default keys come first, in comparator order, then the base keys, with no deduplication:
     * defaults {a, b} and data {b} give [a, b, b].
     */
    public String[] getKeys(boolean pending, boolean defaults) {
        String[] dataKeys = super.getKeys(pending);
        if (!defaults)
            return dataKeys;
        else {
            ArrayList<String> keys = new ArrayList<String>();
            for (String key : gDefaults.keySet())
                keys.add(key);
            keys.addAll(Arrays.asList(dataKeys));
            String[] result = new String[keys.size()];
            keys.toArray(result);
            return result;
            }
        }
    
    /**
     * The defaults map is consulted only when the main data lacks the key, the flag is set and the
     * map is not empty.
     */
    public boolean contains(String key, boolean pending, boolean defaults) {
        boolean result = super.contains(key, pending);
        if (result || !defaults || (gDefaults.size() == 0))
            return result;
        else {
            Object dObj = gDefaults.get(key);
            // get returns null both for an absent key and for a key mapped to null, so containsKey
            // tells the two apart.
            boolean exists = (dObj == null ? gDefaults.containsKey(key) : true);
            return exists;
            }
        }
    
    /**
     * Overridden to include defaults, so a key that only has a default counts as present.
     */
    @Override
    public boolean contains(String key, boolean pending) {
        return contains(key, pending, true);
        } 
    
    @Override
    public boolean contains(String key) {
        return contains(key, false, true);
        } 
    
    /**
     * Adds one hop after the base resolution: if the value found at that key (read without pending
     * data but with defaults, so a default link counts) is itself a JGSMDDataLink, its target key
     * is returned instead.
     */
    @Override
    public String resolveLink(String key, boolean pending) {
        String resultKey = super.resolveLink(key, pending);
        Object resultObject = get(resultKey);
        return (resultObject instanceof JGSMDDataLink ? ((JGSMDDataLink)resultObject).getKey() : resultKey);
        }
    
    /**
     * Same single extra hop as resolveLink but reading with pending. When the fetched value is not
     * a link, resultKey equals linkKey and the value already fetched is returned without a second
     * lookup; the key comparison ignores case.
     */
    @Override
    public Object resolveLinkValue(String key, boolean pending) {
        String linkKey = super.resolveLink(key, pending);
        Object resultObject = get(linkKey, pending);
        String resultKey = (resultObject instanceof JGSMDDataLink ? ((JGSMDDataLink)resultObject).getKey() : linkKey);
        return (resultKey.equalsIgnoreCase(linkKey) ? resultObject : get(resultKey, pending));
        }
    
    /**
     * Values follow the order of getKeys(pending, defaults), so a key present in both tiers yields
     * its resolved value twice, the main value both times when it is non-null.
     */
    public Object[] getValues(boolean pending, boolean defaults) {
        ArrayList<Object> values = new ArrayList<Object>();
        String[] keys = getKeys(pending, defaults);
        for (String key : keys)
            values.add(get(key, pending, defaults));
        Object[] result = new Object[values.size()];
        values.toArray(result);
        return result;
        }
    
    /**
     * The default is used only when the main lookup gives null, so a key explicitly set to null in
     * the main data still shows its default.
     */
    public Object get(String key, boolean pending, boolean defaults) {
        Object result = super.get(key, pending);
        return (!defaults || (result != null) ? result : gDefaults.get(key));
        }
    
    @Override
    public Object get(String key, boolean pending) {
        return get(key, pending, true);
        } 
    
    @Override
    public Object get(String key) {
        return get(key, false, true);
        } 
    
    /**
     * Calls the base remove in every case, and removes the default only when asked and not locked.
     * Returns the main value if it was non-null, otherwise the removed default, which is null when
     * there was none or the struct is locked.
     */
    public Object remove(String key, boolean defaults) {
        Object defValue = (defaults && !isLocked() ? gDefaults.remove(key) : null);
        Object value = super.remove(key);
        return (value == null ? defValue : value);
        }
    
    /**
     * Keeps defaults, so after remove(key) a lookup with defaults enabled can still return the
     * default value.
     */
    @Override
    public Object remove(String key) {
        return remove(key, false);
        }
    
    /**
     * Defaults are cleared only when requested and unlocked; the base clear runs regardless.
     */
    public void clear(boolean defaults) {
        if (defaults && !isLocked())
            gDefaults.clear();
        super.clear();
        }
        
    @Override
    public void clear() {
        clear(false);
        }
    
    /**
     * contains is checked first, so an absent key hands defaultValue itself to the converter,
     * while a key that exists with a null value hands over null and the converter decides. The
     * other typed getters below follow the same pattern.
     */
    public int getInteger(String key, int defaultValue, boolean pending, boolean defaults) {
        Object value = (contains(key, pending, defaults) ? get(key, pending, defaults) : defaultValue);
        return JGSMDHObject.toInteger(value, defaultValue);
        }
    
    public long getLong(String key, long defaultValue, boolean pending, boolean defaults) {
        Object value = (contains(key, pending, defaults) ? get(key, pending, defaults) : defaultValue);
        return JGSMDHObject.toLong(value, defaultValue);
        }
    
    public float getFloat(String key, float defaultValue, boolean pending, boolean defaults) {
        Object value = (contains(key, pending, defaults) ? get(key, pending, defaults) : defaultValue);
        return JGSMDHObject.toFloat(value, defaultValue);
        }
    
    public double getDouble(String key, double defaultValue, boolean pending, boolean defaults) {
        Object value = (contains(key, pending, defaults) ? get(key, pending, defaults) : defaultValue);
        return JGSMDHObject.toDouble(value, defaultValue);
        }
    
    public Number getNumber(String key, Number defaultValue, boolean pending, boolean defaults) {
        Object value = (contains(key, pending, defaults) ? get(key, pending, defaults) : defaultValue);
        return JGSMDHObject.toNumber(value, defaultValue);
        }
    
    public boolean getBoolean(String key, boolean defaultValue, boolean pending, boolean defaults) {
        Object value = (contains(key, pending, defaults) ? get(key, pending, defaults) : defaultValue);
        return JGSMDHObject.toBoolean(value, defaultValue);
        }

    public String getString(String key, String defaultValue, boolean pending, boolean defaults) {
        Object value = (contains(key, pending, defaults) ? get(key, pending, defaults) : defaultValue);
        return JGSMDHObject.toString(value, defaultValue);
        }
    
    /**
     * When dst is also a JGSMDDataStructExt, copies each requested key's default, and with
     * includeLinks also the default its link points to, straight into dst.gDefaults without going
     * through dst's setDefault lock check. Then the base class copies the main data.
     */
    @Override
    protected void select(JGSMDDataStruct dst, boolean includeLinks, String... keys) {
        if (dst instanceof JGSMDDataStructExt) {
            for (String key : keys) {
                Object value = gDefaults.get(key);
                // Only one level is followed: the target's default is copied even if it is itself
                // another link.
                if (includeLinks && value instanceof JGSMDDataLink) {
                    String lkey = ((JGSMDDataLink)value).getKey();
                    Object lvalue = gDefaults.get(lkey);
                    ((JGSMDDataStructExt)dst).gDefaults.put(lkey, lvalue);
                    }
                ((JGSMDDataStructExt)dst).gDefaults.put(key, value);
                }
            }
        super.select(dst, includeLinks, keys);
        }

    @Override
    public JGSMDDataStruct select(boolean includeLinks, String... keys) {
        // Creates the extended type so the override above carries defaults into the copy.
        JGSMDDataStructExt result = new JGSMDDataStructExt();
        select(result, includeLinks, keys);
        return result;
        }
    
    @Override
    public JGSMDDataStruct select(String... keys) {
        // Same as the overload above with includeLinks set to true.
        JGSMDDataStructExt result = new JGSMDDataStructExt();
        select(result, true, keys);
        return result;
        }

    /**
     * Rebuilds entries from a Properties object in the format saveToProperties writes. Each value
     * is matched case-insensitively against type prefixes, and the rest of the value is parsed and
     * stored through the typed setter, or through the setDefault variant for "default." prefixes.
     * For example, "default.integer.42" stores the default 42. Integer.MIN_VALUE is given as the
     * parse fallback for integer, long, float and double values, and false for booleans.
     */
    public void loadFromProperties(Properties props, boolean defaults) {
        // Calls clear() without defaults, so existing defaults survive, and loaded defaults are
        // added to them or replace them.
        clear();
        for (Object key : props.keySet()) {
            // Keys are cast to String; a non-String key throws ClassCastException.
            String keyStr = (String)key;
            Object value = props.getProperty(keyStr);
            // Properties.getProperty returns null when the stored value is not a String; such a
            // key is set to null.
            if (value == null) {
                set(keyStr, null);
                continue;
                }
            String valueStr = (String)value;
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "link.")) {
                JGSMDDataLink link = new JGSMDDataLink(JGSMDHString.right(valueStr, -"link.".length()));
                set(keyStr, link);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "integer.")) {
                int valueInt = JGSMDHString.toInteger(JGSMDHString.right(valueStr, -"integer.".length()), Integer.MIN_VALUE);
                setInteger(keyStr, valueInt);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "default.integer.")) {
                int valueInt = JGSMDHString.toInteger(JGSMDHString.right(valueStr, -"default.integer.".length()), Integer.MIN_VALUE);
                setDefaultInteger(keyStr, valueInt);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "long.")) {
                long valueLong = JGSMDHString.toLong(JGSMDHString.right(valueStr, -"long.".length()), Integer.MIN_VALUE);
                setLong(keyStr, valueLong);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "default.long.")) {
                long valueLong = JGSMDHString.toLong(JGSMDHString.right(valueStr, -"default.long.".length()), Integer.MIN_VALUE);
                setDefaultLong(keyStr, valueLong);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "float.")) {
                float valueFloat = JGSMDHString.toFloat(JGSMDHString.right(valueStr, -"float.".length()), Integer.MIN_VALUE);
                setFloat(keyStr, valueFloat);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "default.float.")) {
                float valueFloat = JGSMDHString.toFloat(JGSMDHString.right(valueStr, -"default.float.".length()), Integer.MIN_VALUE);
                setDefaultFloat(keyStr, valueFloat);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "double.")) {
                double valueDouble = JGSMDHString.toDouble(JGSMDHString.right(valueStr, -"double.".length()), Integer.MIN_VALUE);
                setDouble(keyStr, valueDouble);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "default.double.")) {
                double valueDouble = JGSMDHString.toDouble(JGSMDHString.right(valueStr, -"default.double.".length()), Integer.MIN_VALUE);
                setDefaultDouble(keyStr, valueDouble);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "boolean.")) {
                boolean valueBool = JGSMDHString.toBoolean(JGSMDHString.right(valueStr, -"boolean.".length()), false);
                setBoolean(keyStr, valueBool);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "default.boolean.")) {
                boolean valueBool = JGSMDHString.toBoolean(JGSMDHString.right(valueStr, -"default.boolean.".length()), false);
                setDefaultBoolean(keyStr, valueBool);
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "string.")) {
                setString(keyStr, JGSMDHString.right(valueStr, -"string.".length()));
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "default.string.")) {
                setDefaultString(keyStr, JGSMDHString.right(valueStr, -"default.string.".length()));
                continue;
                }
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "default.link.")) {
                JGSMDDataLink link = new JGSMDDataLink(JGSMDHString.right(valueStr, -"default.link.".length()));
                setDefault(keyStr, link);
                continue;
                }
            // Entries written with "object." carry only toString text, which cannot be turned back
            // into the object, so they are skipped.
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "object.") || JGSMDHString.startsWithIgnoreCase(valueStr, "default.object."))
                continue;
            // Must come after every specific "default.<type>." test. An untyped "default." value
            // is stored as a default string with its prefix kept, so "default.red" stays
            // "default.red".
            if (JGSMDHString.startsWithIgnoreCase(valueStr, "default.")) {
                setDefaultString(keyStr, valueStr);
                continue;
                }
            // Values with no known prefix are stored unchanged as plain strings.
            setString(keyStr, valueStr);
            }
        }

    /**
     * Writes each key with a type prefix that loadFromProperties reads back. With defaults
     * enabled, a key present only in defaults also gets "default.", so a default Integer 5 under
     * "size" becomes "default.integer.5". A key in both tiers comes twice from getKeys, and the
     * second write replaces the first with the same text. Values of other types are written as
     * "object." plus toString, which load skips, so they are not restored.
     */
    public void saveToProperties(Properties props, boolean defaults) {
        String[] keys = getKeys(false, defaults);
        for (String key : keys) {
            Object value = get(key, false, defaults);
            // Properties, as a Hashtable, rejects null values, so a null here is skipped.
            if (value == null)
                continue;
            else {
                // isDefault is true when the main data lacks the key, which here marks a value
                // that came from gDefaults.
                String defPref = (defaults && isDefault(key) ? "default." : "");
                if (value instanceof JGSMDDataLink)
                    props.setProperty(key, defPref+"link."+(((JGSMDDataLink)value).getKey()));
                else if (value instanceof Integer)
                    props.setProperty(key, defPref+"integer."+(String.valueOf((Integer)value)));
                else if (value instanceof Long)
                    props.setProperty(key, defPref+"long."+(String.valueOf((Long)value)));
                else if (value instanceof Float)
                    props.setProperty(key, defPref+"float."+(String.valueOf((Float)value)));
                else if (value instanceof Double)
                    props.setProperty(key, defPref+"double."+(String.valueOf((Double)value)));
                else if (value instanceof Boolean)
                    props.setProperty(key, defPref+"boolean."+(String.valueOf((Boolean)value)));
                else if (value instanceof String)
                    props.setProperty(key, defPref+"string."+(String)value);
                else
                    props.setProperty(key, defPref+"object."+(value.toString()));
                }
            }
        }

/** Handling default items **/
    
    public String[] getDefaultKeys() {
        // Copies the keys in comparator order into a new array, so later changes to gDefaults do
        // not affect the returned array.
        ArrayList<String> keys = new ArrayList<String>();
        for (String key : gDefaults.keySet())
            keys.add(key);
        String[] result = new String[keys.size()];
        keys.toArray(result);
        return result;
        }
    
    public boolean containsDefault(String key) {
        Object dObj = gDefaults.get(key);
        boolean exists = (dObj == null ? gDefaults.containsKey(key) : true);
        return exists;
        } 

    /**
     * Values come in the same order as getDefaultKeys, so index i of both arrays belongs to the
     * same entry.
     */
    public Object[] getDefaultValues() {
        ArrayList<Object> values = new ArrayList<Object>();
        String[] keys = getDefaultKeys();
        for (String key : keys)
            values.add(getDefault(key));
        Object[] result = new Object[values.size()];
        values.toArray(result);
        return result;
        }
    
    /**
     * True whenever the main data lacks the key, whether or not a default exists.
     */
    public boolean isDefault(String key, boolean pending) {
        return !contains(key, pending, false);
        }

    public boolean isDefault(String key) {
        return isDefault(key, false);
        }
    
    public Object getDefault(String key) {
        return gDefaults.get(key);
        }
    
    public Object setDefault(String key, Object value) {
        // While locked the map is left unchanged and null is returned, the same result as for a
        // key with no previous default. Otherwise the previous default is returned by TreeMap.put.
        return (isLocked() ? null : gDefaults.put(key, value));
        }
    
    public int getDefaultInteger(String key, int defaultValue) {
        // Same check-then-convert pattern as the typed getters above, but it reads only gDefaults.
        Object value = (containsDefault(key) ? getDefault(key) : defaultValue);
        return JGSMDHObject.toInteger(value, defaultValue);
        }
    
    public Object setDefaultInteger(String key, int value) {
        // The int is boxed to Integer, which saveToProperties later writes with the "integer."
        // prefix.
        return setDefault(key, value);
        }
    
    public long getDefaultLong(String key, long defaultValue, boolean pending, boolean defaults) {
        Object value = (containsDefault(key) ? getDefault(key) : defaultValue);
        return JGSMDHObject.toLong(value, defaultValue);
        }
    
    public Object setDefaultLong(String key, long value) {
        return setDefault(key, value);
        }
    
    public float getDefaultFloat(String key, float defaultValue, boolean pending, boolean defaults) {
        Object value = (containsDefault(key) ? getDefault(key) : defaultValue);
        return JGSMDHObject.toFloat(value, defaultValue);
        }
    
    public Object setDefaultFloat(String key, float value) {
        return setDefault(key, value);
        }
    
    public double getDefaultDouble(String key, double defaultValue, boolean pending, boolean defaults) {
        Object value = (containsDefault(key) ? getDefault(key) : defaultValue);
        return JGSMDHObject.toDouble(value, defaultValue);
        }
    
    public Object setDefaultDouble(String key, double value) {
        return setDefault(key, value);
        }
    
    public Number getDefaultNumber(String key, Number defaultValue, boolean pending, boolean defaults) {
        Object value = (containsDefault(key) ? getDefault(key) : defaultValue);
        return JGSMDHObject.toNumber(value, defaultValue);
        }
    
    public Object setDefaultNumber(String key, Number value) {
        return setDefault(key, value);
        }
    
    public boolean getDefaultBoolean(String key, boolean defaultValue, boolean pending, boolean defaults) {
        Object value = (containsDefault(key) ? getDefault(key) : defaultValue);
        return JGSMDHObject.toBoolean(value, defaultValue);
        }
    
    public Object setDefaultBoolean(String key, boolean value) {
        return setDefault(key, value);
        }

    public String getDefaultString(String key, String defaultValue, boolean pending, boolean defaults) {
        Object value = (containsDefault(key) ? getDefault(key) : defaultValue);
        return JGSMDHObject.toString(value, defaultValue);
        }
    
    public Object setDefaultString(String key, String value) {
        return setDefault(key, value);
        }

    }
