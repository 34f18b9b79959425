/*
 * Stores named values in two case-insensitive sorted maps: a committed map and a pending map that
 * collects writes made while the lock counter is above zero. While locked, set, remove and clear
 * act only on the pending map; otherwise they act on the committed map, and the final unlock
 * copies pending entries over committed ones. Reads take a pending flag, and with it set a key
 * present in the pending map wins over the committed one. Typed getters and setters sit on get and
 * set, JGSMDDataLink values point one key at another, and values round-trip through Properties
 * with a type prefix.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.containers;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;

// ToDO:    override methods and prohibit add, set, remove, clear when locked

public class JGSMDDataStruct
    implements JGSMDObjectContainer
{
    /**
     * The comparator ignores case, so "Name" and "name" address one entry in both maps.
     */
    private final TreeMap<String, Object> gData;
    /**
     * Pending entries shadow committed ones only for reads that pass pending=true, until the last
     * unlock merges them.
     */
    private final TreeMap<String, Object> gVolatileData;
    /**
     * Nesting depth of lock calls; zero means unlocked, and unlock never takes it below zero.
     */
    private int gLock;

    //---

    public JGSMDDataStruct()
    {
        super();

        gData = new TreeMap<String, Object>(new JGSMDStringComparator());
        gVolatileData = new TreeMap<String, Object>(new JGSMDStringComparator());
        gLock = 0;
    } // public JGSMDDataStruct()

    //---

    public int lock()
    {
        // Locks nest: two lock calls need two unlock calls before pending data is committed.
        gLock++;

        return gLock;
    } // public int lock()

    public int unlock()
    {
        // Clamped at zero, so an extra unlock is harmless and still runs the merge below.
        gLock = Math.max(0, gLock - 1);

        if (!isLocked())
        {
            // putAll overwrites committed values with pending ones of the same key; a key removed
            // while locked stays committed, because remove then touched only the pending map.
            gData.putAll(gVolatileData);
            gVolatileData.clear();
        }

        return gLock;
    } // public int unlock()


    /**
     * Drops pending writes without committing them; the lock depth is left unchanged.
     */
    public void discardBlockedData()
    {
        gVolatileData.clear();
    } // public void discardBlockedData()


    public boolean hasBlockedData()
    {
        return (gVolatileData.size() > 0);
    } // public boolean hasBlockedData()


    public int getLock()
    {
        return gLock;
    } // public int getLock()


    public boolean isLocked()
    {
        return (gLock > 0);
    } // public boolean isLocked()

    //---

    public String[] getKeys(boolean pending)
    {
        // Committed keys come first in comparator order. With pending set, keys found only in the
        // pending map are appended after them, so each part is sorted but the whole array is not.
        ArrayList<String> keys;
        String[] result;

        keys = new ArrayList<String>();

        for (String key : gData.keySet())
        {
            keys.add(key);
        }

        if (pending)
        {
            for (String key : gVolatileData.keySet())
            {
                // Skips pending keys already committed so that each key appears once.
                if (!gData.containsKey(key))
                {
                    keys.add(key);
                }
            }
        }

        result = new String[keys.size()];
        keys.toArray(result);

        return result;
    } // public String[] getKeys(boolean pending)


    /**
     * Reports a key even when its stored value is null: get is tried first, and containsKey
     * decides only when get returns null. With pending false, only the committed map is consulted.
     */
    public boolean contains(String key, boolean pending)
    {
        Object dObj;
        Object vObj;
        boolean exists;

        // Both maps are empty, so nothing can be found.
        if (gData.size() == 0 && gVolatileData.size() == 0)
        {
            return false;
        }

        // There are no committed entries, so only a pending lookup can succeed.
        if (gData.size() == 0)
        {
            exists = false;

            if (pending)
            {
                vObj = gVolatileData.get(key);
                exists = (vObj == null)
                    ? gVolatileData.containsKey(key)
                    : true;
            }
        }
        else if (gVolatileData.size() == 0)
        {
            dObj = gData.get(key);

            exists = (dObj == null)
                ? gData.containsKey(key)
                : true;
        }
        else
        {
            dObj = gData.get(key);

            exists = (dObj == null)
                ? gData.containsKey(key)
                : true;

            if (!exists && pending)
            {
                vObj = gVolatileData.get(key);
                exists = (vObj == null)
                    ? gVolatileData.containsKey(key)
                    : true;
            }
        }

        return exists;
    } // public boolean contains(String key, boolean pending)

    /**
     * Ignores pending entries.
     */
    @Override
    public boolean contains(String key)
    {
        return contains(key, false);
    } // public boolean contains(String key)


    /**
     * Uses the same pending flag for keys and values, so the result lines up index by index with
     * getKeys(pending), and pending values replace committed ones for shared keys.
     */
    public Object[] getValues(boolean pending)
    {
        ArrayList<Object> values;
        Object[] result;

        values = new ArrayList<Object>();

        String[] keys = getKeys(pending);
        for (String key : keys)
        {
            values.add(get(key, pending));
        }

        result = new Object[values.size()];
        values.toArray(result);

        return result;
    } // public Object[] getValues(boolean pending)


    /**
     * Follows one link only: a JGSMDDataLink yields its target key, and anything else, including
     * an absent key, yields the key itself. A pending entry for the key takes precedence when
     * pending is set.
     */
    public String resolveLink(String key, boolean pending)
    {
        if (pending && gVolatileData.containsKey(key))
        {
            Object result = gVolatileData.get(key);
            return (result instanceof JGSMDDataLink)
                ? ((JGSMDDataLink)result).getKey()
                : key;
        }

        Object result = gData.get(key);
        return (result instanceof JGSMDDataLink)
            ? ((JGSMDDataLink)result).getKey()
            : key;
    } // public String resolveLink(String key, boolean pending)


    /**
     * Resolves a single hop, so a link whose target is another link yields that second link
     * object, not the value behind it.
     */
    public Object resolveLinkValue(String key, boolean pending)
    {
        String resultKey;

        if (pending && gVolatileData.containsKey(key))
        {
            Object result = gVolatileData.get(key);
            resultKey = (result instanceof JGSMDDataLink)
                ? ((JGSMDDataLink)result).getKey()
                : key;

            // A non-link value, or a link whose target equals its own key ignoring case, is
            // returned as is. Otherwise the target is read with pending=true, so it may come from
            // either map.
            return (resultKey.equalsIgnoreCase(key))
                ? result
                : get(resultKey, true);
        }

        Object result = gData.get(key);
        resultKey = (result instanceof JGSMDDataLink)
            ? ((JGSMDDataLink)result).getKey()
            : key;

            // Without a pending hit, the target is read from the committed map only, even when
            // pending is set and the target has a pending value.
            return (resultKey.equalsIgnoreCase(key))
                ? result
                : gData.get(resultKey);
    } // public Object resolveLinkValue(String key, boolean pending)


    /**
     * A pending entry wins whenever the key is present in the pending map, so a pending null hides
     * the committed value. An absent key gives null, the same as a stored null; contains tells the
     * two apart.
     */
    public Object get(String key, boolean pending)
    {
        if (pending && gVolatileData.containsKey(key))
        {
            Object result = gVolatileData.get(key);
            return result;
        }

        Object result = gData.get(key);
        return result;
    } // public Object get(String key, boolean pending)

    @Override
    public Object get(String key)
    {
        return get(key, false);
    } // public Object get(String key)


    /**
     * Returns the previous value from the map written to; while locked, that is the earlier
     * pending value or null, never the committed one.
     */
    @Override
    public Object set(String key, Object value)
    {
        TreeMap<String, Object> list;

        list = (isLocked()) ? gVolatileData : gData;
        return list.put(key, value);

    } // public Object set(String key, Object value)


    /**
     * While locked, only the pending entry is removed, so the committed value is still returned by
     * get and is kept by unlock. When unlocked, both maps lose the key and the previous committed
     * value is returned.
     */
    @Override
    public Object remove(String key)
    {
        if (isLocked())
        {
            return gVolatileData.remove(key);
        }

        gVolatileData.remove(key);
        return gData.remove(key);

    } // public Object remove(String key)


    /**
     * While locked, only pending writes are dropped and committed data is kept.
     */
    @Override
    public void clear()
    {
        if (isLocked())
        {
            gVolatileData.clear();
        }
        else
        {
            gVolatileData.clear();
            gData.clear();
        }

    } // public void clear()

    //---

    public int getInteger(String key, int defaultValue, boolean pending)
    {
        Object value;

        // For a missing key the default itself goes into the conversion; for a present key, even
        // one holding null, the stored value goes in. The other typed getters below follow the
        // same pattern.
        value = (contains(key, pending)) ? get(key, pending) : defaultValue;
        return JGSMDHObject.toInteger(value, defaultValue);
    } // public int getInteger(String key, int defaultValue, boolean pending)

    @Override
    public int getInteger(String key, int defaultValue)
    {
        return getInteger(key, defaultValue, false);
    } // public int getInteger(String key, int defaultValue)

    @Override
    public Object setInteger(String key, int value)
    {
        // The int is autoboxed to Integer, the type saveToProperties writes with the "integer."
        // prefix; the other setters box the same way.
        return set(key, value);
    } // public Object setInteger(String key, int value)


    public long getLong(String key, long defaultValue, boolean pending)
    {
        Object value;

        value = (contains(key, pending)) ? get(key, pending) : defaultValue;
        return JGSMDHObject.toLong(value, defaultValue);
    } // public long getLong(String key, long defaultValue, boolean pending)

    @Override
    public long getLong(String key, long defaultValue)
    {
        return getLong(key, defaultValue, false);
    } // public long getLong(String key, long defaultValue)

    @Override
    public Object setLong(String key, long value)
    {
        return set(key, value);
    } // public Object setLong(String key, long value)


    public float getFloat(String key, float defaultValue, boolean pending)
    {
        Object value;

        value = (contains(key, pending)) ? get(key, pending) : defaultValue;
        return JGSMDHObject.toFloat(value, defaultValue);
    } // public float getFloat(String key, float defaultValue, boolean pending)

    @Override
    public float getFloat(String key, float defaultValue)
    {
        return getFloat(key, defaultValue, false);
    } // public float getFloat(String key, float defaultValue)

    @Override
    public Object setFloat(String key, float value)
    {
        return set(key, value);
    } // public Object setFloat(String key, float value)


    public double getDouble(String key, double defaultValue, boolean pending)
    {
        Object value;

        value = (contains(key, pending)) ? get(key, pending) : defaultValue;
        return JGSMDHObject.toDouble(value, defaultValue);
    } // public double getDouble(String key, double defaultValue, boolean pending)

    @Override
    public double getDouble(String key, double defaultValue)
    {
        return getDouble(key, defaultValue, false);
    } // public double getDouble(String key, double defaultValue)

    @Override
    public Object setDouble(String key, double value)
    {
        return set(key, value);
    } // public Object setDouble(String key, double value)


    public Number getNumber(String key, Number defaultValue, boolean pending)
    {
        Object value;

        value = (contains(key, pending)) ? get(key, pending) : defaultValue;
        return JGSMDHObject.toNumber(value, defaultValue);
    } // public Number getNumber(String key, Number defaultValue, boolean pending)

    @Override
    public Number getNumber(String key, Number defaultValue)
    {
        return getNumber(key, defaultValue, false);
    } // public Number getNumber(String key, Number defaultValue)

    @Override
    public Object setNumber(String key, Number value)
    {
        return set(key, value);
    } // public Object setNumber(String key, Number value)


    public boolean getBoolean(String key, boolean defaultValue, boolean pending)
    {
        Object value;

        value = (contains(key, pending)) ? get(key, pending) : defaultValue;
        return JGSMDHObject.toBoolean(value, defaultValue);
    } // public boolean getBoolean(String key, boolean defaultValue, boolean pending)

    @Override
    public boolean getBoolean(String key, boolean defaultValue)
    {
        return getBoolean(key, defaultValue, false);
    } // public boolean getBoolean(String key, boolean defaultValue)

    @Override
    public Object setBoolean(String key, boolean value)
    {
        return set(key, value);
    } // public Object setBoolean(String key, boolean value)


    public String getString(String key, String defaultValue, boolean pending)
    {
        Object value;

        value = (contains(key, pending)) ? get(key, pending) : defaultValue;
        return JGSMDHObject.toString(value, defaultValue);
    } // public String getString(String key, String defaultValue, boolean pending)

    @Override
    public String getString(String key, String defaultValue)
    {
        return getString(key, defaultValue, false);
    } // public String getString(String key, String defaultValue)

    @Override
    public Object setString(String key, String value)
    {
        return set(key, value);
    } // public Object setString(String key, String value)


    //---

    protected void select(JGSMDDataStruct dst, boolean includeLinks, String... keys)
    {
        // Copies the lock depth into dst along with the entries. For each key the committed value
        // is stored even when the key is absent, so dst then holds that key with a null value and
        // contains reports it.
        dst.gLock = gLock;
        for (String key: keys)
        {
            Object value = gData.get(key);
            dst.gData.put(key, value);

            // With includeLinks, the committed target of a committed link is copied too, but only
            // one hop; a target that is itself a link brings in no further keys.
            if (includeLinks && (value instanceof JGSMDDataLink))
            {
                String lkey = ((JGSMDDataLink)value).getKey();

                Object lvalue = gData.get(lkey);
                dst.gData.put(lkey, lvalue);
            }


            // Copies the pending side too; only keys that have a pending entry are copied, so
            // pending reads of the others fall back to the committed value.
            if (gVolatileData.containsKey(key))
            {
                Object vvalue = gVolatileData.get(key);
                dst.gVolatileData.put(key, vvalue);
            }

            // The pending target is copied only when the key's committed value is a link; a link
            // that exists only as a pending value is copied without its target.
            if (includeLinks && (value instanceof JGSMDDataLink))
            {
                String lkey = ((JGSMDDataLink)value).getKey();

                Object lvalue = gVolatileData.get(lkey);
                if (gVolatileData.containsKey(lkey))
                {
                    dst.gVolatileData.put(lkey, lvalue);
                }
            }
        }

    } // protected void select(JGSMDDataStruct dst, boolean includeLinks, String... keys)


    /**
     * Returns a new struct holding only the given keys; the values themselves are shared, since
     * put stores the same references.
     */
    public JGSMDDataStruct select(boolean includeLinks, String... keys)
    {
        JGSMDDataStruct result = new JGSMDDataStruct();

        select(result, includeLinks, keys);

        return result;
    } // public JGSMDDataStruct select(boolean includeLinks, String... keys)


    /**
     * Same as select(true, keys): link targets are included.
     */
    public JGSMDDataStruct select(String... keys)
    {
        JGSMDDataStruct result = new JGSMDDataStruct();

        select(result, true, keys);

        return result;
    } // public JGSMDDataStruct select(String... keys)

    //---

    public void loadFromProperties(Properties props)
    {
        String keyStr;
        String valueStr;
        int valueInt;
        long valueLong;
        float valueFloat;
        double valueDouble;
        boolean valueBool;

        // While locked, clear drops only pending data and every set below goes to the pending map,
        // so loaded values stay pending. Committed keys that are not in props survive even after
        // unlock.
        clear();

        for (Object key: props.keySet())
        {
            // Keys are cast to String, so a Properties object holding a non-String key throws
            // ClassCastException here.
            keyStr = (String)key;

            // getProperty returns null for an entry whose value is not a String, and that key is
            // then stored with a null value.
            Object value = props.getProperty(keyStr);

            if (value == null)
            {
                set(keyStr, null);
            }
            else
            {
                valueStr = (String)value;

                if (JGSMDHString.startsWith(valueStr, "integer."))
                {
                    // The prefix selects the setter, so a value saved as "integer.42" loads back
                    // as an Integer instead of a string.
                    valueInt = JGSMDHString.toInteger(JGSMDHString.right(valueStr, -"integer.".length()), Integer.MIN_VALUE);
                    setInteger(keyStr, valueInt);
                }
                else if (JGSMDHString.startsWith(valueStr, "long."))
                {
                    valueLong = JGSMDHString.toLong(JGSMDHString.right(valueStr, -"long.".length()), Integer.MIN_VALUE);
                    setLong(keyStr, valueLong);
                }
                else if (JGSMDHString.startsWith(valueStr, "float."))
                {
                    valueFloat = JGSMDHString.toFloat(JGSMDHString.right(valueStr, -"float.".length()), Integer.MIN_VALUE);
                    setFloat(keyStr, valueFloat);
                }
                else if (JGSMDHString.startsWith(valueStr, "double."))
                {
                    valueDouble = JGSMDHString.toDouble(JGSMDHString.right(valueStr, -"double.".length()), Integer.MIN_VALUE);
                    setDouble(keyStr, valueDouble);
                }
                else if (JGSMDHString.startsWith(valueStr, "boolean."))
                {
                    valueBool = JGSMDHString.toBoolean(JGSMDHString.right(valueStr, -"boolean.".length()), false);
                    setBoolean(keyStr, valueBool);
                }
                else if (JGSMDHString.startsWith(valueStr, "string."))
                {
                    // saveToProperties writes every String with this prefix, so stored text such
                    // as "long.5" is saved as "string.long.5" and takes this branch rather than
                    // the long one.
                    setString(keyStr, JGSMDHString.right(valueStr, -"string.".length()));
                }
                else if (JGSMDHString.startsWith(valueStr, "object."))
                {
                    // object values are not restored
                }
                else
                {
                    // Values with none of the known prefixes, such as hand-written entries, are
                    // kept as plain strings.
                    setString(keyStr, valueStr);
                }
            }

        }

    } // public void loadFromProperties(Properties props)


    /**
     * Writes committed values only and ignores pending data. props is not cleared first, so any
     * entries it already holds for other keys remain.
     */
    public void saveToProperties(Properties props)
    {
        String[] keys = getKeys(false);

        for (String key: keys)
        {
            Object value = get(key, false);

            if (value == null)
            {
                // Properties cannot hold null values, so such keys are not saved.
            }
            else if (value instanceof Integer)
            {
                // The prefix records the boxed type so that loadFromProperties can restore it;
                // Integer 42 becomes "integer.42".
                props.setProperty(key, "integer." + String.valueOf((Integer)value));
            }
            else if (value instanceof Long)
            {
                props.setProperty(key, "long." + String.valueOf((Long)value));
            }
            else if (value instanceof Float)
            {
                props.setProperty(key, "float." + String.valueOf((Float)value));
            }
            else if (value instanceof Double)
            {
                props.setProperty(key, "double." + String.valueOf((Double)value));
            }
            else if (value instanceof Boolean)
            {
                props.setProperty(key, "boolean." + String.valueOf((Boolean)value));
            }
            else if (value instanceof String)
            {
                props.setProperty(key, "string." + (String)value);
            }
            else
            {
                // Any other type, including Number classes other than the four above that were
                // stored with setNumber, is written as "object." plus its toString.
                // loadFromProperties skips that form, so these values do not survive a round trip.
                props.setProperty(key, "object." + value.toString());
            }
        }

    } // public void saveToProperties(Properties props)

    //---

} // public class JGSMDDataStruct
