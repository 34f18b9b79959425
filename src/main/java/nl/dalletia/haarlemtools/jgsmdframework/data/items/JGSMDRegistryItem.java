/*
 * Represents a named node in a tree of registry entries. It inherits data storage from
 * JGSMDDataStruct and keeps its children in a TreeMap ordered by JGSMDStringComparator. Parent,
 * name and path are fixed at construction.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.items;

import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.containers.JGSMDDataStruct;

public class JGSMDRegistryItem extends JGSMDDataStruct
{
	private final String gName;
	private final TreeMap<String, JGSMDRegistryItem> gSubItems;
	private final String gPath;
	private final JGSMDRegistryItem gParent;
	
	public JGSMDRegistryItem(JGSMDRegistryItem parent, String name, String path)
	{
		this.gSubItems = new TreeMap<String, JGSMDRegistryItem>(new JGSMDStringComparator());
		this.gName = name;
		this.gPath = path;
		this.gParent = parent;
	}
	
	public String getName()
	{
		return this.gName;
	}
	
	public String getPath()
	{
		return this.gPath;
	}
	
	public JGSMDRegistryItem getParent()
	{
		return this.gParent;
	}
	
	public TreeMap<String, JGSMDRegistryItem> getSubItems()
	{
		return this.gSubItems;
	}
	
	/**
	 * Replaces this node's child map with the other item's entries, sharing the same child
	 * objects. Name, path, parent and inherited data are left as they were, and the result is
	 * always true.
	 */
	public boolean copyFrom(JGSMDRegistryItem item)
	{
		this.gSubItems.clear();
		this.gSubItems.putAll(item.getSubItems());
		return true;
	}
}
