/*
 * Error for a child item that is not allowed in a JP2 structure. Its constructors mirror
 * JGSMDError. Those given a parent and child type turn them into message text through
 * formatMessage, placed either alone or after the creator and method prefix, and the rest pass
 * straight to the base class. The not-found error extends this class and reuses the same text.
 */
package nl.dalletia.haarlemtools.jgsmdframework.error;

import nl.dalletia.haarlemtools.jgsmdframework.data.items.JGSMDJP2StructItem;

public class JGSMDErrorJP2StructUnexpectedItem extends JGSMDError {

    public JGSMDErrorJP2StructUnexpectedItem() {
        super();
    }

    /**
     * The message is just the formatted item text, without a creator prefix.
     */
    public JGSMDErrorJP2StructUnexpectedItem(int parentType, int childType) {
        super(formatMessage(parentType, childType));
    }

    public JGSMDErrorJP2StructUnexpectedItem(int parentType, int childType, Throwable cause) {
        super(formatMessage(parentType, childType), cause);
    }

    public JGSMDErrorJP2StructUnexpectedItem(int parentType, int childType, Throwable[] causes) {
        super(formatMessage(parentType, childType), causes);
    }

    protected JGSMDErrorJP2StructUnexpectedItem(int parentType, int childType, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(formatMessage(parentType, childType), cause, enableSuppression, writableStackTrace);
    }

    public JGSMDErrorJP2StructUnexpectedItem(Throwable cause) {
        super(cause);
    }

    public JGSMDErrorJP2StructUnexpectedItem(Throwable[] causes) {
        super(causes);
    }

    public JGSMDErrorJP2StructUnexpectedItem(Object creator, String method) {
        super(creator, method);
    }

    public JGSMDErrorJP2StructUnexpectedItem(Object creator, String method, int parentType, int childType) {
        super(creator, method, formatMessage(parentType, childType));
    }

    public JGSMDErrorJP2StructUnexpectedItem(Object creator, String method, int parentType, int childType, Throwable cause) {
        super(creator, method, formatMessage(parentType, childType), cause);
    }

    public JGSMDErrorJP2StructUnexpectedItem(Object creator, String method, int parentType, int childType, Throwable[] causes) {
        super(creator, method, formatMessage(parentType, childType), causes);
    }

    public JGSMDErrorJP2StructUnexpectedItem(Object creator, String method, Throwable cause) {
        super(creator, method, cause);
    }

    public JGSMDErrorJP2StructUnexpectedItem(Object creator, String method, Throwable[] causes) {
        super(creator, method, causes);
    }

    /**
     * Type codes become names through JGSMDJP2StructItem.getBlockTypeName; the first %s gets
     * parentType's name and the second childType's, giving "Unexpected item <parent name> in
     * <child name>".
     */
    public static String formatMessage(int parentType, int childType) {
        return String.format("Unexpected item %s in %s", JGSMDJP2StructItem.getBlockTypeName(parentType), JGSMDJP2StructItem.getBlockTypeName(childType));
    }
}
