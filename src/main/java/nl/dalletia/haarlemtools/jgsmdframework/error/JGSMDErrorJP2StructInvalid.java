/*
 * Error for a JP2 structure judged invalid as a whole. It adds no state or formatting of its own:
 * every constructor passes its arguments to the JGSMDError constructor of the same shape, so
 * message building and cause splitting work exactly as in the base class.
 */
package nl.dalletia.haarlemtools.jgsmdframework.error;

public class JGSMDErrorJP2StructInvalid extends JGSMDError {
    
    public JGSMDErrorJP2StructInvalid() {
        super();
    }

    public JGSMDErrorJP2StructInvalid(String message) {
        super(message);
    }

    public JGSMDErrorJP2StructInvalid(String message, Throwable cause) {
        super(message, cause);
    }

    public JGSMDErrorJP2StructInvalid(String message, Throwable[] causes) {
        super(message, causes);
    }

    protected JGSMDErrorJP2StructInvalid(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public JGSMDErrorJP2StructInvalid(Throwable cause) {
        super(cause);
    }

    public JGSMDErrorJP2StructInvalid(Throwable[] causes) {
        super(causes);
    }

    public JGSMDErrorJP2StructInvalid(Object creator, String method) {
        super(creator, method);
    }

    public JGSMDErrorJP2StructInvalid(Object creator, String method, String message) {
        super(creator, method, message);
    }

    public JGSMDErrorJP2StructInvalid(Object creator, String method, String message, Throwable cause) {
        super(creator, method, message, cause);
    }

    public JGSMDErrorJP2StructInvalid(Object creator, String method, String message, Throwable[] causes) {
        super(creator, method, message, causes);
    }

    public JGSMDErrorJP2StructInvalid(Object creator, String method, Throwable cause) {
        super(creator, method, cause);
    }

    /**
     * The cast selects the base constructor that takes a String message. A null message leaves
     * only the "Class::method()" prefix, the same result as the creator, method and causes form.
     */
    public JGSMDErrorJP2StructInvalid(Object creator, String method, Throwable[] causes) {
        super(creator, method, (String) null, causes);
    }
}
