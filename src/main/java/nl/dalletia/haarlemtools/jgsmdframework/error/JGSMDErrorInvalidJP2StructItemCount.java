/*
 * Error raised when a child item of a JP2 structure occurs a different number of times than
 * required. Its constructors mirror those of JGSMDError. The ones that take parent and child types
 * and both counts build the message through formatMessage, either on its own or after the
 * "Class::method()> " prefix when a creator and method are also given. Constructors without these
 * numbers pass their arguments straight to the base class.
 */
package nl.dalletia.haarlemtools.jgsmdframework.error;

import nl.dalletia.haarlemtools.jgsmdframework.data.items.JGSMDJP2StructItem;

public class JGSMDErrorInvalidJP2StructItemCount extends JGSMDError {

    public JGSMDErrorInvalidJP2StructItemCount() {
        super();
    }

    /**
     * The message is only the formatted count text, with no creator prefix.
     */
    public JGSMDErrorInvalidJP2StructItemCount(int parentType, int childType, int occurrence, int requiredOccurrence) {
        super(formatMessage(parentType, childType, occurrence, requiredOccurrence));
    }

    public JGSMDErrorInvalidJP2StructItemCount(int parentType, int childType, int occurrence, int requiredOccurrence, Throwable cause) {
        super(formatMessage(parentType, childType, occurrence, requiredOccurrence), cause);
    }

    public JGSMDErrorInvalidJP2StructItemCount(int parentType, int childType, int occurrence, int requiredOccurrence, Throwable[] causes) {
        super(formatMessage(parentType, childType, occurrence, requiredOccurrence), causes);
    }

    protected JGSMDErrorInvalidJP2StructItemCount(int parentType, int childType, int occurrence, int requiredOccurrence, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(formatMessage(parentType, childType, occurrence, requiredOccurrence), cause, enableSuppression, writableStackTrace);
    }

    public JGSMDErrorInvalidJP2StructItemCount(Throwable cause) {
        super(cause);
    }

    public JGSMDErrorInvalidJP2StructItemCount(Throwable[] causes) {
        super(causes);
    }

    public JGSMDErrorInvalidJP2StructItemCount(Object creator, String method) {
        super(creator, method);
    }

    /**
     * With a creator and method, the count text becomes the message part, giving "Class::method()>
     * Item ...".
     */
    public JGSMDErrorInvalidJP2StructItemCount(Object creator, String method, int parentType, int childType, int occurrence, int requiredOccurrence) {
        super(creator, method, formatMessage(parentType, childType, occurrence, requiredOccurrence));
    }

    public JGSMDErrorInvalidJP2StructItemCount(Object creator, String method, int parentType, int childType, int occurrence, int requiredOccurrence, Throwable cause) {
        super(creator, method, formatMessage(parentType, childType, occurrence, requiredOccurrence), cause);
    }

    public JGSMDErrorInvalidJP2StructItemCount(Object creator, String method, int parentType, int childType, int occurrence, int requiredOccurrence, Throwable[] causes) {
        super(creator, method, formatMessage(parentType, childType, occurrence, requiredOccurrence), causes);
    }

    public JGSMDErrorInvalidJP2StructItemCount(Object creator, String method, Throwable cause) {
        super(creator, method, cause);
    }

    public JGSMDErrorInvalidJP2StructItemCount(Object creator, String method, Throwable[] causes) {
        super(creator, method, causes);
    }

    /**
     * The first %s gets the name of parentType and the second the name of childType, both looked
     * up through JGSMDJP2StructItem.getBlockTypeName. The required count comes before the found
     * one, so required 1 and occurrence 3 give "... should occur 1 times, 3 found".
     */
    public static String formatMessage(int parentType, int childType, int occurrence, int requiredOccurrence) {
        return String.format("Item %s in %s should occur %d times, %d found", JGSMDJP2StructItem.getBlockTypeName(parentType), JGSMDJP2StructItem.getBlockTypeName(childType), requiredOccurrence, occurrence);
    }
}
