/*
 * Holds one named action request for a page, with optional data and a repeat counter that can only
 * grow.
 */
package nl.dalletia.haarlemtools.offlineviewer.core;

public class OVCoreAction {

	private final String gAction;
	private int          gRepeat;
	private final int    gPage;
	private final String gData;

	public OVCoreAction(String action, int page, String data) {
		gPage   = page;
		gAction = action;
		gRepeat = 0;
		gData   = data;
	}

	public String getAction(){return gAction;}

	public boolean isAction(String action, int page) {
		// Action text is compared ignoring case, and Integer.MIN_VALUE as page acts as a wildcard,
		// e.g. isAction("open", Integer.MIN_VALUE) matches an "OPEN" action on any page.
		return gAction.equalsIgnoreCase(action) && (page == Integer.MIN_VALUE || page == gPage);
	}//isAction

	public int getPage(){return gPage;}

	public int getRepeat(){return gRepeat;}
	public void incRepeat(){gRepeat++;}

	public String getData(){return gData;}

}//class OVCoreAction
