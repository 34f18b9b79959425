package nl.dalletia.haarlemtools.offlineviewer.text;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;

/*
 * A pair of GSMDTextInfo objects, one for the title, one for details
 */
public class GSMDTextInfoPair
{
	private final GSMDTextInfo gTitle;
	private final GSMDTextInfo gDetails;

	public GSMDTextInfoPair(final GSMDTextInfo title, final GSMDTextInfo details)
	{
		gTitle = title;
		gDetails = details;
	}

	public GSMDTextInfo getTitle()
	{
		return gTitle;
	}

	public GSMDTextInfo getDetails()
	{
		return gDetails;
	}
}
