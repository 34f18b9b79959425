package nl.dalletia.haarlemtools.jgsmedia.translate;

/**
 * Defines a Text Info renderer and the related functionality.
 */
public class GSMDTextInfoRenderer {

    private final GSMDTextInfo gText;
    private final GSMDTranslate gTranslate;

    /**
     * Creates an text info renderer.
     *
     * @param text the text info object to render to a string.
     * @param translate the translate object used to render the text info object
     * to a string.
     */
    public GSMDTextInfoRenderer(GSMDTextInfo text, GSMDTranslate translate) {
        gText = text;
        gTranslate = translate;
    }

    /**
     * Retrieves the text string associated with the text info object.
     *
     * @return the text string associated with the text info object.
     */
    @Override
    public String toString() {
        // Without a translate object the text renders as an empty string.
        return gTranslate == null ? "" : gTranslate.getText(gText);
    }

}
