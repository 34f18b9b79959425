package nl.dalletia.haarlemtools.jgsmdframework.gui.helpers;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.LayoutManager;

/**
 * The Class JGSMDHPages.
 */
public class JGSMDHPages
{
	/**
	 * Show page.
	 *
	 * @param pages the pages
	 * @param page the page
	 * @return true, if successful
	 */
	public static boolean showPage(Container pages, String page)
	{
		// Returns false without changing anything when the container does not use a CardLayout.
		LayoutManager lm = pages.getLayout();
		
		if (lm instanceof CardLayout)
		{
			CardLayout cl = (CardLayout)lm;
			// An unknown page name leaves the current card showing and still returns true.
			cl.show(pages, page);
			return true;
		}
		
		return false;
	}
}
