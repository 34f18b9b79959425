/*
 * Models one node in a tree of JP2-style boxes, each named by a four-character ID, and checks the
 * node's children against a fixed schema. A caller maps an ID and nesting level to a type code
 * with blockIDToBlockType, builds an item, and attaches it with setParent. setParent adds the item
 * to the parent's child list and raises the parent's count for that type. getBlockChildIDs and
 * getBlockChildIDOccurrence form the schema: which child types each type may hold, and for each
 * child whether it is required and whether repeats are allowed. getErrors turns the counts into
 * error objects and caches them until the next change.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.items;

import java.util.ArrayList;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.containers.JGSMDDataStruct;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDErrorInvalidJP2StructItemCount;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDErrorJP2StructItemNotFound;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDErrorJP2StructUnexpectedItem;

public class JGSMDJP2StructItem extends JGSMDBaseObject
{
	/**
	 * Children of this item, filled by each child's setParent call.
	 */
	private final ArrayList<JGSMDJP2StructItem> gItems;
	private final String gID;
	/**
	 * Start, length and drift are kept as the text given and are only handed back by their
	 * getters.
	 */
	private final String gStart;
	private final String gLength;
	private final String gDrift;	
	/**
	 * Nesting depth given by the caller; getParent(int) compares against it.
	 */
	private final int    gLevel;
	/**
	 * Fixed at construction; picks this item's row in the schema tables.
	 */
	private final int    gType;
	/**
	 * Set by the constructor, setParent and register so that the next getErrors rebuilds the error
	 * list; cleared once the rebuild is done.
	 */
	private       boolean gChanged;
	/**
	 * Keyed by child type as decimal text and filled in advance with zero for each type the schema
	 * allows, so the presence of a key is what tells register an expected child from an unexpected
	 * one.
	 */
	private final JGSMDDataStruct gExpectedItems;
	/**
	 * Counts of child types outside the schema; each key here yields one unexpected-item error.
	 */
	private final JGSMDDataStruct gUnexpectedItems;
	/**
	 * Null for a root or for an item not yet attached.
	 */
	private JGSMDJP2StructItem gParent;
	
	/**
	 * Root, missing and unknown use Integer.MAX_VALUE, Integer.MIN_VALUE and 0, apart from the
	 * other codes; all codes serve as switch labels and, turned into text, as counter keys.
	 */
	public final static int BLOCK_ROOT = 		   Integer.MAX_VALUE;
	public final static int BLOCK_UNKNOWN = 		           0;
	public final static int BLOCK_MISSING = 	   Integer.MIN_VALUE;
	public final static int BLOCK_HEADERSTART =     	       1;
	public final static int BLOCK_HEADERTYPE = 	               2;
	public final static int BLOCK_HEADERJP2 = 			   	   3;
	public final static int BLOCK_HEADERMOVIE = 			   4;
	public final static int BLOCK_HEADERCOLOR = 			   5;
	public final static int BLOCK_DATAMOVIE = 				   6;
	public final static int BLOCK_DATAXML = 	               7;
	public final static int BLOCK_DATAJP2 = 			       8;
	public final static int BLOCK_DATAMOVIEREF = 		       9;
	public final static int BLOCK_DATAPAGE 	= 				  10;
	public final static int BLOCK_HEADERJP2_HEADERIMAGE  = 1000;
	public final static int BLOCK_HEADERJP2_HEADERCOLOR  = 1001;
	public final static int BLOCK_HEADERCOLOR_HEADERPAGT = 1100;
	public final static int BLOCK_DATAMOVIE_DATAJP2 		 = 1200;
	public final static int BLOCK_DATAPAGE_HEADERPAGE 	     = 1301;
	public final static int BLOCK_DATAPAGE_DATAJP2REF 	     = 1302;
	public final static int BLOCK_DATAPAGE_DATAXML 		     = 1303;
	public final static int BLOCK_DATAPAGE_HEADERJP2 		 = 1304;
	public final static int BLOCK_DATAPAGE_DATAJP2REF_DATAJP2   = 2000;
	public final static int BLOCK_DATAPAGE_HEADERJP2_HEADER 	= 2100;
	public final static int BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE = 2101;
	public final static int BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADEROBJECT 		 = 3000;
	public final static int BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERSCALE 		 = 3001;
	public final static int BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2 		 = 3002;
	public final static int BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERIMAGE = 4000;
	public final static int BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERCOLOR = 4001;

	/**
	 * The changed flag starts true, so the first getErrors runs the check and reports missing
	 * required children even when none were ever registered.
	 */
	public JGSMDJP2StructItem(int type, String ID, String start, String length, String drift, int level)
	{
		//regular setup
		this.gItems          = new ArrayList <JGSMDJP2StructItem>();
		this.gExpectedItems  = new JGSMDDataStruct();
		this.gUnexpectedItems = new JGSMDDataStruct();
		this.gParent = null;
		this.gID = ID;
		this.gStart = start;
		this.gLength = length;
		this.gDrift = drift;
		this.gLevel = level;
		this.gType = type;
		this.gChanged = true;
		
		//prepare a counter for each expected sub-item type
		String blockID;
		// For leaf types getBlockChildIDs returns an empty array, so no counters are created and
		// every child registered later counts as unexpected.
		int[] expectedIDs = getBlockChildIDs(this.gType);
		for(int t : expectedIDs)
		{
			blockID = String.valueOf(t);
			this.gExpectedItems.setInteger(blockID, 0);
		}
	}
	
	public JGSMDJP2StructItem getParent()
	{
		return this.gParent;
	}
	
	/**
	 * Walks up the chain until it reaches an item whose level is at or below the one requested,
	 * and returns null if the chain ends first. For example, an item at level 3 asked for level 1
	 * steps to its level-2 parent, then to the level-1 grandparent, which returns itself. The walk
	 * depends on levels getting smaller toward the root.
	 */
	public JGSMDJP2StructItem getParent(int level)
	{
		if(level >= this.gLevel)
		{
			return this;
		}
		
		if(this.gParent == null)
		{
			return null;
		}
		
		return this.gParent.getParent(level);
	}
	
	/**
	 * Appends this item to the parent's child list and counts its type there. It is not removed
	 * from any earlier parent, so each call adds it and counts it once more. A null value only
	 * clears the link.
	 */
	public void setParent(JGSMDJP2StructItem value)
	{
		//register parent
		this.gChanged = true;
		this.gParent = value;
		if(this.gParent != null)
		{
			this.gParent.getSubItems().add(this);
			this.gParent.register(this.gType);
		}
	}
	
	/**
	 * Adds one to the counter for the type. The count goes into the expected table when the
	 * constructor created a key for that type, otherwise into the unexpected table, where the 0
	 * fallback starts a new count. For example, a BLOCK_HEADERJP2 item registering
	 * BLOCK_HEADERJP2_HEADERIMAGE moves that count from 0 to 1, while registering BLOCK_DATAXML
	 * creates an unexpected count of 1.
	 */
	public void register(int type)
	{
		//record sub-item details
		this.gChanged = true;
		// Turned into decimal text so it matches the keys the constructor created.
		String blockID = String.valueOf(type);
		int cnt;
		if(this.gExpectedItems.contains(blockID))
		{
			cnt = this.gExpectedItems.getInteger(blockID, 0);
			this.gExpectedItems.setInteger(blockID, cnt + 1);
		}
		else
		{
			cnt = this.gUnexpectedItems.getInteger(blockID, 0);
			this.gUnexpectedItems.setInteger(blockID, cnt + 1);
		}
	}
	
	/**
	 * Rebuilds the list only when something changed since the last call; otherwise it returns the
	 * list the base class already holds. Adding to getSubItems() directly does not set the flag.
	 */
	@Override
	public Throwable[] getErrors()
	{
		//check errors
		if(this.gChanged)
		{
			// Cleared first so that a rebuild does not stack errors on top of those from earlier
			// passes.
			super.clearErrors();
			for(String key : this.gUnexpectedItems.getKeys(false))
			{
				// The loop key holds the type as text, so it is parsed back into the type.
				int type = Integer.parseInt(key);
				super.addError(new JGSMDErrorJP2StructUnexpectedItem(this.gType, type));
			}
			
			int cnt;
			int occurrence = 0;
			int requiredOccurrence = 0;
			int more;
			// Each schema child type is checked against its occurrence bits. At root,
			// BLOCK_DATAXML has 3, so required is 1 and more is 2: a count of 0 raises
			// ItemNotFound, and any count of one or more passes. BLOCK_HEADERSTART has 1: a count
			// of 0 raises ItemNotFound and a count of 2 raises InvalidJP2StructItemCount.
			// BLOCK_DATAMOVIE has 2: none required and repeats allowed, so any count passes.
			for(int type : getBlockChildIDs(this.gType))
			{
				occurrence = getBlockChildIDOccurrence(this.gType, type);
				requiredOccurrence = occurrence & 1;
				more = occurrence & 2;
				cnt = this.gExpectedItems.getInteger(String.valueOf(type), 0);
				if(cnt < requiredOccurrence)	
				{
					super.addError(new JGSMDErrorJP2StructItemNotFound(this.gType, type));
				}
				else if((cnt > 1) && (more == 0))
				{
					// This is raised for a count above one when repeats are not allowed,
					// such as two children where the occurrence is 1 or 0.
					super.addError(new JGSMDErrorInvalidJP2StructItemCount(this.gType, type, occurrence, requiredOccurrence));
				}
			}	
			// Cleared only after the rebuild, so a later register or setParent call forces a fresh
			// check.
			this.gChanged = false;
		}
		return super.getErrors();
	}
	
	/**
	 * Returns the live list, not a copy; setParent on the children writes into it.
	 */
	public ArrayList<JGSMDJP2StructItem> getSubItems()
	{
		return this.gItems;
	}

	public boolean isUnknown()
	{
		return this.gType == BLOCK_UNKNOWN;
	}
	
	public boolean isMissing()
	{
		return this.gType == BLOCK_MISSING;
	}
	
	public boolean isRoot()
	{
		return this.gType == BLOCK_ROOT;
	}
	
	/**
	 * Unknown and missing items report an empty string instead of the stored ID.
	 */
	public String getID()
	{
		if(this.isUnknown() || this.isMissing())
		{
			return "";
		}
		return this.gID;
	}

	public String getStart()
	{
		return this.gStart;
	}
	
	public String getLength()
	{
		return this.gLength;
	}

	public String getDrift()
	{
		return this.gDrift;
	}

	public int getLevel()
	{
		return this.gLevel;
	}
	
	public int getType()
	{
		return this.gType;
	}
	
	/**
	 * Lists the child types a type may contain: ten for root and fewer for container types. Leaf
	 * types, the special codes and any unlisted value get an empty array. A new array is built on
	 * each call.
	 */
	public static int[] getBlockChildIDs(int type)
	{
		int[] blockIDs;
		switch(type)
		{
			case JGSMDJP2StructItem.BLOCK_ROOT:
			{ 
				blockIDs = new int[]{JGSMDJP2StructItem.BLOCK_HEADERSTART, JGSMDJP2StructItem.BLOCK_HEADERTYPE, JGSMDJP2StructItem.BLOCK_HEADERJP2, JGSMDJP2StructItem.BLOCK_HEADERMOVIE, JGSMDJP2StructItem.BLOCK_HEADERCOLOR,
									 JGSMDJP2StructItem.BLOCK_DATAMOVIE, JGSMDJP2StructItem.BLOCK_DATAXML, JGSMDJP2StructItem.BLOCK_DATAJP2, JGSMDJP2StructItem.BLOCK_DATAMOVIEREF, JGSMDJP2StructItem.BLOCK_DATAPAGE};
				break;
			}
			case JGSMDJP2StructItem.BLOCK_HEADERJP2: 
			{
				blockIDs = new int[]{JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERIMAGE, JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERCOLOR};
				break;
			}
			case JGSMDJP2StructItem.BLOCK_HEADERCOLOR: 
			{
				blockIDs = new int[]{JGSMDJP2StructItem.BLOCK_HEADERCOLOR_HEADERPAGT};
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAMOVIE: 
			{
				blockIDs = new int[]{JGSMDJP2StructItem.BLOCK_DATAMOVIE_DATAJP2};
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE: 
			{
				blockIDs = new int[]{JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERPAGE, JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF, JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAXML, JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2};
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF: 
			{ 
				blockIDs = new int[]{JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF_DATAJP2};
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2:
			{ 
				blockIDs = new int[]{JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADER, JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE};
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE: 
			{ 
				blockIDs = new int[]{JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADEROBJECT, JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERSCALE, JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2};
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2:
			{ 
				blockIDs = new int[]{JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERIMAGE, JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERCOLOR};
				break;
			}
			case JGSMDJP2StructItem.BLOCK_MISSING: 
			case JGSMDJP2StructItem.BLOCK_UNKNOWN: 
			
			case JGSMDJP2StructItem.BLOCK_HEADERSTART:
			case JGSMDJP2StructItem.BLOCK_HEADERTYPE:
			case JGSMDJP2StructItem.BLOCK_HEADERMOVIE:
			case JGSMDJP2StructItem.BLOCK_DATAXML: 
			case JGSMDJP2StructItem.BLOCK_DATAJP2: 
			case JGSMDJP2StructItem.BLOCK_DATAMOVIEREF:
			
			case JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERIMAGE: 
			case JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERCOLOR: 
			
			case JGSMDJP2StructItem.BLOCK_HEADERCOLOR_HEADERPAGT:
			
			case JGSMDJP2StructItem.BLOCK_DATAMOVIE_DATAJP2:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERPAGE:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAXML:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF_DATAJP2:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADER:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADEROBJECT:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERSCALE:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERIMAGE:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERCOLOR:
			default: 
			{ 
				blockIDs = new int[]{};
				break;
			}
		}
		return blockIDs;
	}
	
	/**
	 * Gives the two-bit rule for childID under type. Any pair not listed, including a child that
	 * getBlockChildIDs does not list for that type, yields 0, meaning optional and at most one.
	 * This table and getBlockChildIDs are kept apart, so a new child type must be added to both.
	 */
	public static int getBlockChildIDOccurrence(int type, int childID)
	{
		/*
		 * bit 0 -- 1 = at least one item is required
		 * bit 1 -- 1 = more items than required are allowed
		 */
		int occurence;
		switch(type)
		{
			case JGSMDJP2StructItem.BLOCK_ROOT:
			{ 
				switch(childID)
				{
					case JGSMDJP2StructItem.BLOCK_HEADERSTART:    	  occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_HEADERTYPE: 	      occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_HEADERJP2: 		  occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_HEADERMOVIE: 		  occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_HEADERCOLOR:		  occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_DATAMOVIE:		  occurence = 2; break;
					case JGSMDJP2StructItem.BLOCK_DATAXML:	          occurence = 3; break;
					case JGSMDJP2StructItem.BLOCK_DATAJP2: 			  occurence = 0; break;
					case JGSMDJP2StructItem.BLOCK_DATAMOVIEREF:	      occurence = 2; break;
					case JGSMDJP2StructItem.BLOCK_DATAPAGE: 	      occurence = 2; break;
					default: 
					{ 
						occurence = 0;
						break; 
					}
				}
				break;
			}
			case JGSMDJP2StructItem.BLOCK_HEADERJP2: 
			{
				switch(childID)
				{
					case JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERIMAGE: occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERCOLOR: occurence = 1; break;
					default: 
					{ 
						occurence = 0;
						break; 
					}
				}
				break;
			}
			case JGSMDJP2StructItem.BLOCK_HEADERCOLOR: 
			{
				switch(childID)
				{
					case JGSMDJP2StructItem.BLOCK_HEADERCOLOR_HEADERPAGT: occurence = 1; break;
					default: 
					{ 
						occurence = 0;
						break; 
					}
				}
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAMOVIE: 
			{
				switch(childID)
				{
					case JGSMDJP2StructItem.BLOCK_DATAMOVIE_DATAJP2: occurence = 1; break;
					default: 
					{ 
						occurence = 0;
						break; 
					}
				}
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE: 
			{
				switch(childID)
				{
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERPAGE:  occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF:  occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAXML:     occurence = 1; break;
					// Value 3 means at least one is required and repeats are allowed.
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2:   occurence = 3; break;
					default: 
					{ 
						occurence = 0;
						break; 
					}
				}
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF: 
			{
				switch(childID)
				{
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF_DATAJP2: occurence = 1; break;
					default: 
					{ 
						occurence = 0;
						break; 
					}
				}
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2: 
			{
				switch(childID)
				{
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADER: occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE: occurence = 3; break;
					default: 
					{ 
						occurence = 0;
						break; 
					}
				}
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE: 
			{
				switch(childID)
				{
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADEROBJECT: occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERSCALE:  occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2:    occurence = 1; break;
					default: 
					{ 
						occurence = 0;
						break; 
					}
				}
				break;
			}
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2: 
			{
				switch(childID)
				{
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERIMAGE: occurence = 1; break;
					case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERCOLOR: occurence = 1; break;
					default: 
					{ 
						occurence = 0;
						break; 
					}
				}
				break;
			}	
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERIMAGE:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERCOLOR:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF_DATAJP2:
			case JGSMDJP2StructItem.BLOCK_DATAMOVIE_DATAJP2: 
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAXML:
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERPAGE:
			case JGSMDJP2StructItem.BLOCK_HEADERCOLOR_HEADERPAGT:
			case JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERCOLOR: 
			case JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERIMAGE:
			case JGSMDJP2StructItem.BLOCK_UNKNOWN: 
			case JGSMDJP2StructItem.BLOCK_MISSING: 
			
			case JGSMDJP2StructItem.BLOCK_HEADERSTART:
			case JGSMDJP2StructItem.BLOCK_HEADERTYPE:
			case JGSMDJP2StructItem.BLOCK_HEADERMOVIE:
			case JGSMDJP2StructItem.BLOCK_DATAXML: 
			case JGSMDJP2StructItem.BLOCK_DATAJP2: 
			case JGSMDJP2StructItem.BLOCK_DATAMOVIEREF:
			
			default: 
			{ 
				occurence = 0;
				break; 
			}
		}
		return occurence;
	}

	/**
	 * Returns a readable label with the box's four-character ID in brackets. Any code not listed
	 * gives "Unknown", the same label as BLOCK_UNKNOWN.
	 */
	public static String getBlockTypeName(int type)
	{
		String s;
		switch(type)
		{
			case JGSMDJP2StructItem.BLOCK_ROOT:           				s = "Root"; 										break;
			case JGSMDJP2StructItem.BLOCK_MISSING:    					s = "Missing"; 									    break;
			case JGSMDJP2StructItem.BLOCK_HEADERSTART:    				s = "Header start (jP  )"; 							break;
			case JGSMDJP2StructItem.BLOCK_HEADERTYPE: 	  				s = "Content types (ftyp)"; 						break;
			case JGSMDJP2StructItem.BLOCK_HEADERJP2: 	  				s = "JP2 header (jp2h)"; 					        break;
			case JGSMDJP2StructItem.BLOCK_HEADERMOVIE: 					s = "Movie header (mhdr)"; 							break;
			case JGSMDJP2StructItem.BLOCK_HEADERCOLOR: 		 			s = "Color header (pcol)"; 							break;
			case JGSMDJP2StructItem.BLOCK_DATAMOVIE:	     			s = "Movie data (mdat)"; 							break;
			case JGSMDJP2StructItem.BLOCK_DATAXML:	     	 			s = "XML data (xml )"; 							    break;
			case JGSMDJP2StructItem.BLOCK_DATAJP2: 			 			s = "JP2 stream (jp2c)"; 							break;
			case JGSMDJP2StructItem.BLOCK_DATAMOVIEREF:		 			s = "Movie reference (moov)";	 					break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE: 	     			s = "Page (page)"; 								    break;
			case JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERIMAGE: 		s = "JP2 image header (ihdr)"; 					    break;
			case JGSMDJP2StructItem.BLOCK_HEADERJP2_HEADERCOLOR: 		s = "JP2 color header (colr)"; 						break;
			case JGSMDJP2StructItem.BLOCK_HEADERCOLOR_HEADERPAGT: 		s = "PAGT (pagt)"; 									break;
			case JGSMDJP2StructItem.BLOCK_DATAMOVIE_DATAJP2: 			s = "Movie frame (jp2c)"; 							break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERPAGE: 			s = "Page header (phdr)"; 							break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF: 		    s = "Page resource (res)"; 							break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAXML:      		s = "Page XML (xml )"; 							    break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2:    		s = "Page image (lobj)"; 						    break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_DATAJP2REF_DATAJP2:	s = "Page resource reference (resd)"; 				break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADER: 	s = "Page image header (lhdr)"; 					break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE: 						s = "Page image object (objc)"; 								break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADEROBJECT: 			s = "Page image object header (ohdr)"; 							break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERSCALE: 			s = "Page image object scale header (scal)"; 					break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2: 			s = "Page image object JP2 header (jp2h)"; 						break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERIMAGE: 	s = "Page image object JP2 image header (jp2h)"; 				break;
			case JGSMDJP2StructItem.BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERCOLOR: 	s = "Page image object JP2 color header (jp2h)"; 				break;
			case JGSMDJP2StructItem.BLOCK_UNKNOWN: 
			{ 
				s = "Unknown"; 
				break; 
			}
			default: 
			{
			    s = "Unknown";
			    break;
			}
		}
		return s;
	}
	
	/**
	 * Matching ignores case, and the level alone, not the parent's type, picks the table. So
	 * "jp2c" at level 1 always becomes a movie frame, and "jp2h" gives BLOCK_HEADERJP2 at level 0
	 * but the page image object JP2 header at level 3. Levels other than 1 to 4 use the top-level
	 * table. An ID with no match at its level becomes BLOCK_UNKNOWN, and a null ID throws
	 * NullPointerException.
	 */
	public static int blockIDToBlockType(String blockID, int level)
	{
		int blockType;

		if(level == 1)
		{
			if(blockID.equalsIgnoreCase ("ihdr"))     			blockType = BLOCK_HEADERJP2_HEADERIMAGE; 
			else if(blockID.equalsIgnoreCase ("colr")) 			blockType = BLOCK_HEADERJP2_HEADERCOLOR; 
			else if(blockID.equalsIgnoreCase ("pagt")) 			blockType = BLOCK_HEADERCOLOR_HEADERPAGT;  
			else if(blockID.equalsIgnoreCase ("jp2c")) 			blockType = BLOCK_DATAMOVIE_DATAJP2; 
			else if(blockID.equalsIgnoreCase ("phdr")) 			blockType = BLOCK_DATAPAGE_HEADERPAGE; 
			else if(blockID.equalsIgnoreCase ("res ")) 			blockType = BLOCK_DATAPAGE_DATAJP2REF; 
			else if(blockID.equalsIgnoreCase ("xml ")) 			blockType = BLOCK_DATAPAGE_DATAXML; 
			else if(blockID.equalsIgnoreCase ("lobj")) 			blockType = BLOCK_DATAPAGE_HEADERJP2; 
			else blockType = BLOCK_UNKNOWN;
		}
		else if(level == 2)
		{
			if(blockID.equalsIgnoreCase ("resd"))     			blockType = BLOCK_DATAPAGE_DATAJP2REF_DATAJP2; 
			else if(blockID.equalsIgnoreCase ("lhdr")) 			blockType = BLOCK_DATAPAGE_HEADERJP2_HEADER; 
			else if(blockID.equalsIgnoreCase ("objc")) 			blockType = BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE; 
			else blockType = BLOCK_UNKNOWN;
		}
		else if(level == 3)
		{
			if(blockID.equalsIgnoreCase ("ohdr"))     			blockType = BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADEROBJECT; 
			else if(blockID.equalsIgnoreCase ("scal")) 			blockType = BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERSCALE; 
			else if(blockID.equalsIgnoreCase ("jp2h")) 			blockType = BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2; 
			else blockType = BLOCK_UNKNOWN;
		}
		else if(level == 4)
		{
			if(blockID.equalsIgnoreCase ("ihdr"))     			blockType = BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERIMAGE; 
			else if(blockID.equalsIgnoreCase ("colr")) 			blockType = BLOCK_DATAPAGE_HEADERJP2_HEADERIMAGE_HEADERJP2_HEADERCOLOR; 
			else blockType = BLOCK_UNKNOWN;
		}
		else
		{
			// equalsIgnoreCase also compares length, so the trailing spaces in "jP  " and "xml "
			// must be present in the ID.
			if(blockID.equalsIgnoreCase ("jP  "))     		    blockType = BLOCK_HEADERSTART; 
			else if(blockID.equalsIgnoreCase ("ftyp")) 			blockType = BLOCK_HEADERTYPE;  
			else if(blockID.equalsIgnoreCase ("jp2h")) 		    blockType = BLOCK_HEADERJP2;  
			else if(blockID.equalsIgnoreCase ("mhdr")) 			blockType = BLOCK_HEADERMOVIE;  
			else if(blockID.equalsIgnoreCase ("pcol")) 			blockType = BLOCK_HEADERCOLOR;  
			else if(blockID.equalsIgnoreCase ("mdat")) 			blockType = BLOCK_DATAMOVIE;  
			else if(blockID.equalsIgnoreCase ("xml ")) 		    blockType = BLOCK_DATAXML;  
			else if(blockID.equalsIgnoreCase ("jp2c")) 			blockType = BLOCK_DATAJP2;  
			else if(blockID.equalsIgnoreCase ("moov")) 			blockType = BLOCK_DATAMOVIEREF;  
			else if(blockID.equalsIgnoreCase ("page")) 			blockType = BLOCK_DATAPAGE;  
			else blockType = BLOCK_UNKNOWN;
		}
		
		return blockType;
	}
}
