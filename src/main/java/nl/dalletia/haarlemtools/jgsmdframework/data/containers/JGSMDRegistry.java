/*
 * Keeps a tree of registry items under one fixed root and addresses them by slash-separated key
 * paths. Each key operation splits its path with JGSMDHString.split on "/" and passes the segments
 * to getKey. Flags on that call say whether the item, and separately its parents, may be created.
 * The operation then derives its result from whether an item came back and, for delete and rename,
 * from that item's parent and the parent's sub-item map.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.containers;

import java.io.File;
import java.util.ArrayList;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.data.items.JGSMDRegistryItem;

public class JGSMDRegistry extends JGSMDBaseObject implements JGSMDObjectContainer {

	/**
	 * Root of the tree, built with a null first argument; being final, it is never replaced, so
	 * every key resolves from this same object.
	 */
	private final JGSMDRegistryItem gRoot = new JGSMDRegistryItem(null, "", "/");
	
	private JGSMDRegistryItem gCurrent = null;
	
	/**
	 * Resolves split path segments to an item; callers treat null as failure. keyCreate and the
	 * rename target pass canCreate true, while lookups pass both flags false.
	 */
	private JGSMDRegistryItem getKey(String[] akey, boolean canCreate, boolean canCreateParents) {
 		return null;
	}

	/**
	 * Returns true exactly when getKey, allowed to create the key and, if canCreateParents is set,
	 * missing parents, hands back an item.
	 */
	public boolean keyCreate(String key, boolean canCreateParents) {
		String[] akey = JGSMDHString.split(key, "/");
		JGSMDRegistryItem result = getKey(akey, true, canCreateParents);
		return (result != null);
	}
	
	public boolean keyLoad(String key, File source) {
		return false;
	}
	
	/**
	 * Removes the item by name from its parent's sub-item map. It returns true only when the key
	 * was found without creating anything, it has a parent, and the map actually held an entry
	 * under that name.
	 */
	public boolean keyDelete(String key) {
		String[] akey = JGSMDHString.split(key, "/");
		JGSMDRegistryItem result = getKey(akey, false, false);
		// The null check keeps getParent from being called on a missing key, so a missing key
		// yields false instead of a NullPointerException.
		JGSMDRegistryItem parent = (result==null? null:result.getParent());
		return ((parent!=null) && (result!=null))&&(parent.getSubItems().remove(result.getName())!=null);
	}
	
	/**
	 * Lookup with both creation flags false, so asking about a key never adds it to the tree.
	 */
	public boolean keyExists(String key) {
		String[] akey = JGSMDHString.split(key, "/");
		JGSMDRegistryItem result = getKey(akey, false, false);
		return (result != null);
	}
	
	/**
	 * With delete false this acts as a copy from one key to another; with delete true the source
	 * is also removed from its parent. The source must already exist, while the target may be
	 * created.
	 */
	public boolean keyRename(String fromKey, String toKey, boolean canCreateParents, boolean delete) {
		String[] afromkey = JGSMDHString.split(fromKey, "/");
		JGSMDRegistryItem resultfrom = getKey(afromkey, false, false);

		if (resultfrom==null) return false;
		
		String[] atokey = JGSMDHString.split(toKey, "/");
		JGSMDRegistryItem resultto = getKey(atokey, true, canCreateParents);
		JGSMDRegistryItem parent = resultfrom.getParent();
		
		if (resultto==null) return false;
		
		// A failed copy returns before any removal, so the source survives intact.
		if (!resultto.copyFrom(resultfrom)) return false;
		if (delete) {
			// With delete set, a source without a parent makes the call return false even though
			// the copy into the target has already happened.
			if (parent==null) return false;
			// The return value of remove is not checked, so the call still returns true when the
			// map held nothing under that name.
			parent.getSubItems().remove(resultfrom.getName());
		}
		return true;
	}

	public int keyOpen(String key, boolean readOnly) {
		return 0;
	}

	public int keyClose() {
		return 0;
	}

	public boolean hasSubKeys() {
		return false;
	}
	
	public boolean getKeyNames(ArrayList<String> names) {
		return false;
	}
	
	public boolean getValueNames(ArrayList<String> names) {
		return false;
	}
	
	public boolean valueRename(String fromValue, String toValue, boolean delete) {
		return false;
	}
	
	public boolean valueExists(String value) {
		return false;
	}
	
	
	@Override
	public boolean contains(String value) {
		return false;
	}

	@Override
	public Object get(String key) {
		return false;
	}

	@Override
	public Object set(String key, Object value) {
		return false;
	}

	@Override
	public Object remove(String key) {
		return null;
	}

	@Override
	public void clear() {
		
	}

	@Override
	public int getInteger(String key, int defaultValue) {
		return defaultValue;
	}

	@Override
	public Object setInteger(String key, int value) {
		return null;
	}

	@Override
	public long getLong(String key, long defaultValue) {
		return defaultValue;
	}

	@Override
	public Object setLong(String key, long value) {
		return null;
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		return defaultValue;
	}

	@Override
	public Object setFloat(String key, float value) {
		return null;
	}

	@Override
	public double getDouble(String key, double defaultValue) {
		return defaultValue;
	}

	@Override
	public Object setDouble(String key, double value) {
		return null;
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return defaultValue;
	}

	@Override
	public Object setBoolean(String key, boolean value) {
		return null;
	}

	@Override
	public String getString(String key, String defaultValue) {
		return defaultValue;
	}

	@Override
	public Object setString(String key, String value) {
		return null;
	}

	@Override
	public Number getNumber(String key, Number defaultValue) {
		return defaultValue;
	}

	@Override
	public Object setNumber(String key, Number value) {
		return null;
	}

}
