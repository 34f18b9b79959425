/*
 * Base for errors about a transfer package. It keeps the package ID and appends it to the text, so
 * ID "abc" gives "Package is being processed (ID=abc)"; a null ID prints as "null".
 */
package nl.dalletia.haarlemtools.jgsmdframework.error;

public abstract class JGSMDErrorPackage extends JGSMDError {

    private final String gPackageID;

    public JGSMDErrorPackage(final String packageID, final String errorText) {
        super(errorText + " (ID=" + packageID + ")");
        gPackageID = packageID;
    }

    public JGSMDErrorPackage(final String packageID, final String errorText, final Throwable thrwbl) {
        super(errorText + " (ID=" + packageID + ")", thrwbl);
        gPackageID = packageID;
    }

    public String getPackageID() {
        return gPackageID;
    }

}
