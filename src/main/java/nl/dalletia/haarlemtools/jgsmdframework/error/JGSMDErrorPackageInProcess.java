/*
 * Error recorded when a new package is started while another still waits to be processed. The
 * fixed text gets the pending package's ID appended; constructors without an ID use an empty one,
 * giving "(ID=)".
 */
package nl.dalletia.haarlemtools.jgsmdframework.error;

public class JGSMDErrorPackageInProcess extends JGSMDErrorPackage {

    private static final String TEXT_PACKAGEINPROCESS = "Package is being processed";
    
    public JGSMDErrorPackageInProcess() {
        super("", TEXT_PACKAGEINPROCESS);
    }

    public JGSMDErrorPackageInProcess(final String packageID) {
        super(packageID, TEXT_PACKAGEINPROCESS);
    }

    public JGSMDErrorPackageInProcess(final String packageID, final Throwable thrwbl) {
        super(packageID, TEXT_PACKAGEINPROCESS, thrwbl);
    }

    public JGSMDErrorPackageInProcess(final Throwable thrwbl) {
        super("", TEXT_PACKAGEINPROCESS, thrwbl);
    }

}
