/*
 * Error for a required child item missing from a JP2 structure. It extends the unexpected-item
 * error and forwards every constructor to it unchanged. Its message is therefore built by that
 * class's formatMessage and reads "Unexpected item ...", and handlers that catch the parent type
 * also catch this one.
 */
package nl.dalletia.haarlemtools.jgsmdframework.error;

public class JGSMDErrorJP2StructItemNotFound extends JGSMDErrorJP2StructUnexpectedItem {

    public JGSMDErrorJP2StructItemNotFound() {
        super();
    }

    /**
     * The superclass formats the parent and child types into the message; no extra text marks the
     * item as missing.
     */
    public JGSMDErrorJP2StructItemNotFound(int parentType, int childType) {
        super(parentType, childType);
    }

    public JGSMDErrorJP2StructItemNotFound(int parentType, int childType, Throwable cause) {
        super(parentType, childType, cause);
    }

    public JGSMDErrorJP2StructItemNotFound(int parentType, int childType, Throwable[] causes) {
        super(parentType, childType, causes);
    }

    protected JGSMDErrorJP2StructItemNotFound(int parentType, int childType, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(parentType, childType, cause, enableSuppression, writableStackTrace);
    }

    public JGSMDErrorJP2StructItemNotFound(Throwable cause) {
        super(cause);
    }

    public JGSMDErrorJP2StructItemNotFound(Throwable[] causes) {
        super(causes);
    }

    public JGSMDErrorJP2StructItemNotFound(Object creator, String method) {
        super(creator, method);
    }

    /**
     * With a creator and method, the formatted item text follows the "Class::method()> " prefix.
     */
    public JGSMDErrorJP2StructItemNotFound(Object creator, String method, int parentType, int childType) {
        super(creator, method, parentType, childType);
    }

    public JGSMDErrorJP2StructItemNotFound(Object creator, String method, int parentType, int childType, Throwable cause) {
        super(creator, method, parentType, childType, cause);
    }

    public JGSMDErrorJP2StructItemNotFound(Object creator, String method, int parentType, int childType, Throwable[] causes) {
        super(creator, method, parentType, childType, causes);
    }

    public JGSMDErrorJP2StructItemNotFound(Object creator, String method, Throwable cause) {
        super(creator, method, cause);
    }

    public JGSMDErrorJP2StructItemNotFound(Object creator, String method, Throwable[] causes) {
        super(creator, method, causes);
    }
}
