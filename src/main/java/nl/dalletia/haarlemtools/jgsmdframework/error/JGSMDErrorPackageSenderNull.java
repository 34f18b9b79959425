/*
 * Error recorded when a package is started with a null sender. The fixed text gets the given ID
 * appended; constructors without an ID pass an empty string, so the message ends in "(ID=)".
 */
package nl.dalletia.haarlemtools.jgsmdframework.error;

public class JGSMDErrorPackageSenderNull extends JGSMDErrorPackage {

    private static final String TEXT_SENDERNULL = "Package sender cannot be NULL";
    
    public JGSMDErrorPackageSenderNull() {
        super("", TEXT_SENDERNULL);
    }

    public JGSMDErrorPackageSenderNull(final String packageID) {
        super(packageID, TEXT_SENDERNULL);
    }

    public JGSMDErrorPackageSenderNull(final String packageID, final Throwable thrwbl) {
        super(packageID, TEXT_SENDERNULL, thrwbl);
    }

    public JGSMDErrorPackageSenderNull(final Throwable thrwbl) {
        super("", TEXT_SENDERNULL, thrwbl);
    }
}
