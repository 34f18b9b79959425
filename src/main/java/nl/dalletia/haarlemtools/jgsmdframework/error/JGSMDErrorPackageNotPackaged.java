/*
 * Error recorded when a package is marked processed but none is pending. The fixed text is
 * followed by the given ID, and constructors without an ID use an empty string, giving "(ID=)".
 */
package nl.dalletia.haarlemtools.jgsmdframework.error;

public class JGSMDErrorPackageNotPackaged extends JGSMDErrorPackage {

    private static final String TEXT_PACKAGENOTPACKAGED = "Package is not packaged";
    
    public JGSMDErrorPackageNotPackaged() {
        super("", TEXT_PACKAGENOTPACKAGED);
    }

    public JGSMDErrorPackageNotPackaged(final String packageID) {
        super(packageID, TEXT_PACKAGENOTPACKAGED);
    }

    public JGSMDErrorPackageNotPackaged(final String packageID, final Throwable thrwbl) {
        super(packageID, TEXT_PACKAGENOTPACKAGED, thrwbl);
    }

    public JGSMDErrorPackageNotPackaged(final Throwable thrwbl) {
        super("", TEXT_PACKAGENOTPACKAGED, thrwbl);
    }

}
