/*
 * Adds an undo log to a data struct. Each set records the key's prior value, or that the key was
 * absent, before delegating to the parent class. While the struct is locked, records go to a
 * volatile list, and an unlock that leaves it unlocked moves them onto the main change list. undo
 * pops the newest record and restores or removes its key; save only clears both lists and reports
 * whether any change was pending.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.containers;

import java.util.ArrayList;

import nl.dalletia.haarlemtools.jgsmdframework.data.items.JGSMDDataStructItem;

public class JGSMDSaveUndoDataStruct extends JGSMDDataStruct {

	private ArrayList<JGSMDDataUndoStructItem> gVolatileChanges = new ArrayList<JGSMDDataUndoStructItem>();
	private ArrayList<JGSMDDataUndoStructItem> gChanges = new ArrayList<JGSMDDataUndoStructItem>();
	
	/**
	 * Undo record holding the key, its previous value, whether undoing must remove the key because
	 * it was absent, and whether it was logged while locked.
	 */
	class JGSMDDataUndoStructItem extends JGSMDDataStructItem {
		private final boolean gRemove, gPending;

		public JGSMDDataUndoStructItem(JGSMDDataStructItem src, boolean remove, boolean pending) {
			super(src.getKey(), src.getValue());
			gRemove = remove;
			gPending = pending;
		}
		
		public JGSMDDataUndoStructItem(String key, Object value, boolean remove, boolean pending) {
			super(key, value);
			gRemove = remove;
			gPending = pending;
		}
		
		public boolean doRemove() {
			return gRemove;
		}
		
		public boolean isPending() {
			return gPending;
		}
	}

	@Override
	public int unlock() {
		int result = super.unlock();
		if (!isLocked()) {
			gChanges.addAll(gVolatileChanges);
			gVolatileChanges.clear();
		}
		return result;
	}
	
	@Override
	public Object set(String key, Object value) {
		// The entry keeps the value the key had before, which undo() brings back.
		if (isLocked()) {
			// Prior value and presence are read with the flag true here and false in the unlocked
			// branch, matching the list that receives the record.
			gVolatileChanges.add(new JGSMDDataUndoStructItem(key, get(key, true), !contains(key, true), true));
		} else {
			gChanges.add(new JGSMDDataUndoStructItem(key, get(key, false), !contains(key, false), false));
		}
		return super.set(key, value);
	}
	
	public boolean save() {
		boolean result = isChanged();
		gVolatileChanges.clear();
		gChanges.clear();
		return result;
	}
	
	public boolean isChanged() {
		return (gChanges.size() + gVolatileChanges.size())>0;
	}
	
	public boolean undo() {
		boolean result = isChanged();
		if (result) {
			// Example: locked with two volatile and three committed records, undo takes the newest
			// volatile one; unlocked, it takes the newest committed one. Locked with an empty
			// volatile list, it falls back to gChanges, which isChanged has just proven non-empty.
			JGSMDDataUndoStructItem item = ((isLocked() && (gVolatileChanges.size()>0))? gVolatileChanges.remove(gVolatileChanges.size()-1) : gChanges.remove(gChanges.size()-1));
			if (item.doRemove()) {
				// The super calls bypass the overridden set, so restoring a value logs no new undo
				// record.
				super.remove(item.getKey());
			} else {
				super.set(item.getKey(), item.getValue());
			}
		}
		return result;
	}

}
