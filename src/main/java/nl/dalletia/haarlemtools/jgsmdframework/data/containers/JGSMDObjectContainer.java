/*
 * Defines the key-value operations of a container: generic contains, get, set, remove and clear by
 * String key, plus typed getter and setter pairs. Each typed getter takes the value to fall back
 * on when the key cannot supply one. Setters return an Object whose meaning implementations
 * define.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.containers;

public interface JGSMDObjectContainer
    {
    
    boolean contains(String key);
    
    Object get(String key);
    
    Object set(String key, Object value);
    
    Object remove(String key);
    
    void clear();
    
    int getInteger(String key, int defaultValue);
    
    Object setInteger(String key, int value);
    
    long getLong(String key, long defaultValue);
    
    Object setLong(String key, long value);
    
    float getFloat(String key, float defaultValue);
    
    Object setFloat(String key, float value);
    
    double getDouble(String key, double defaultValue);
    
    Object setDouble(String key, double value);
    
    Number getNumber(String key, Number defaultValue);
    
    Object setNumber(String key, Number value);
    
    boolean getBoolean(String key, boolean defaultValue);
    
    Object setBoolean(String key, boolean value);

    String getString(String key, String defaultValue);
    
    Object setString(String key, String value);

    }
