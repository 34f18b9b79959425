package nl.dalletia.haarlemtools.jgsmedia.core;

import java.util.Comparator;

/****
 * 
 * This is the GSMDStringComparator Class implementation of the Comparator interface.
 * This class is used by the TreeMap class to determine the order of keys inside a
 * GSMDSettings object. Keys are sorted alphabetically, ignoring case.
 * 
 *
 */

public class GSMDStringComparator implements Comparator<String> {
	
	
	/****
	 * 
	 * This function compares two strings alphabetically, ignoring case.
	 * @param o1 The first string object.
	 * @param o2 The second string object.
	 * @return An Integer object which is zero if both Strings are equal, less 
	 * than zero if o1 should be listed before o2 and greater than zero if
	 * o1 should be listed after o2.
	 */
	@Override
	public int compare(String o1, String o2) {
		// Keys that differ only in case compare as equal, so a TreeMap using this comparator keeps
		// only one of them.
		return (o1.compareToIgnoreCase(o2));
		
	}

}
