/*
 * Base error type for the framework: a Throwable that can carry several causes and a list of text
 * layers added as the error passes outward. Constructors take a plain message, or a creator object
 * and method name that formatMessage turns into a "Class::method()" prefix. A cause array is split
 * so that its first element becomes the standard Throwable cause and the rest are kept as
 * additional causes. addStackLayer appends layers, toString shows only the newest layer when any
 * exist, and stackToString renders everything with the newest layer first.
 */
package nl.dalletia.haarlemtools.jgsmdframework.error;

import java.util.ArrayList;

import nl.dalletia.haarlemtools.jgsmdframework.data.text.JGSMDTextString;

public class JGSMDError extends Throwable {

    /**
     * Layers in the order they were added, so the last element is the most recent.
     */
    private final ArrayList<JGSMDTextString> gStack;
    private final Throwable[] gAdditionalCauses;

    /**
     * Non-static inner class that wraps a plain string as a layer for addStackLayer(String).
     */
    class JGSMDErrorString extends JGSMDTextString {

        public JGSMDErrorString(String value) {
            super(value, null);
        }
    }

    public JGSMDError() {
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = new Throwable[0];
    }

    public JGSMDError(String message) {
        super(message);
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = new Throwable[0];
    }

    public JGSMDError(String message, Throwable cause) {
        super(message, cause);
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = new Throwable[0];
    }

    public JGSMDError(String message, Throwable[] causes) {
        super(message, getFirstCause(causes));
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = getAdditionalCauses(causes);
    }

    protected JGSMDError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = new Throwable[0];
    }

    /**
     * Throwable(Throwable) makes the message cause.toString() when the cause is non-null, and null
     * otherwise.
     */
    public JGSMDError(Throwable cause) {
        super((cause==null)?null:cause);
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = new Throwable[0];
    }

    public JGSMDError(Throwable[] causes) {
        super(getFirstCause(causes));
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = getAdditionalCauses(causes);
    }

    public JGSMDError(Object creator, String method) {
        super(formatMessage(creator, method, null));
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = new Throwable[0];
    }

    public JGSMDError(Object creator, String method, String message) {
        super(formatMessage(creator, method, message));
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = new Throwable[0];
    }

    public JGSMDError(Object creator, String method, String message, Throwable cause) {
        super(formatMessage(creator, method, message), cause);
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = new Throwable[0];
    }

    public JGSMDError(Object creator, String method, String message, Throwable[] causes) {
        super(formatMessage(creator, method, message), getFirstCause(causes));
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = getAdditionalCauses(causes);
    }

    public JGSMDError(Object creator, String method, Throwable cause) {
        super(formatMessage(creator, method, null), cause);
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = new Throwable[0];
    }

    public JGSMDError(Object creator, String method, Throwable[] causes) {
        super(formatMessage(creator, method, null), getFirstCause(causes));
        gStack = new ArrayList<JGSMDTextString>();
        gAdditionalCauses = getAdditionalCauses(causes);
    }

    /**
     * A null or empty array gives no cause; otherwise element 0 becomes the Throwable cause.
     */
    private static Throwable getFirstCause(Throwable[] causes) {
        return (causes == null) ? null :
                (causes.length > 0 ) ? causes[0] :
                        null;
    }

    /**
     * Returns every element after the first: three causes give a two-element copy of indexes 1 and
     * 2. Null, empty or single-element input gives an empty array, and Math.max keeps the length
     * at 0 when the input array is empty.
     */
    private static Throwable[] getAdditionalCauses(Throwable[] causes) {
        final Throwable[] result = (causes == null) ? new Throwable[0] : new Throwable[Math.max(0, causes.length - 1)];
        if (result.length > 0) {
            System.arraycopy(causes, 1, result, 0, result.length);
        }
        return result;
    }

    /**
     * Builds "Class::method()" and adds "> message" only for a non-empty message, so a creator of
     * class a.B, method "load" and message "bad" give "a.B::load()> bad". A null creator or method
     * becomes "<unknown>" or "<unknown>()", and a method that ends in "()" after trimming is kept
     * exactly as given.
     */
    private static String formatMessage(Object creator, String method, String message) {
        final String completeClass = (creator == null) ? "<unknown>" : creator.getClass().getName();
        final String completeMethod = (method == null) ? "<unknown>()" :
                (method.trim().endsWith("()")) ? method : method + "()";
        return ((message == null) || message.isEmpty())?
            completeClass + "::" + completeMethod :
            completeClass + "::" + completeMethod + "> " + message ;
    }

    public boolean addStackLayer(JGSMDTextString value) {
        return gStack.add(value);
    }

    public boolean addStackLayer(String value) {
        return gStack.add(new JGSMDErrorString(value));
    }

    /**
     * Returns the stored array itself, holding the causes after the first.
     */
    public Throwable[] getAdditionalCauses() {
        return gAdditionalCauses;
    }

    @Override
    public String toString() {
        // When layers exist, the newest layer's text stands for the whole error; otherwise the
        // Throwable text is followed by " << " and the cause.
        if (gStack.size() > 0) {
            return gStack.get(gStack.size() - 1).toString();
        }
        return (getCause() == null) ? super.toString() : super.toString() + " << " + getCause().toString();
    }

    /**
     * Returns a new array with the layers in the order they were added.
     */
    public JGSMDTextString[] getLayers() {
        final JGSMDTextString[] result = new JGSMDTextString[gStack.size()];
        gStack.toArray(result);
        return result;
    }

    /**
     * Starts with the Throwable text and puts each cause on its own indented line, then prepends
     * each layer in turn, so layers L1 and L2 give L2 first, then L1, then the base text, every
     * line after the first indented.
     */
    public String stackToString() {
        String result = (getCause() == null) ? super.toString() : super.toString() + "\n    " + getCause().toString();
        for (final Throwable cause : getAdditionalCauses()) {
            result += "\n    " + cause.toString();
        }
        for (final JGSMDTextString layer : gStack) {
            if (result.isEmpty()) {
                result = layer.toString();
            } else {
                result = layer.toString() + "\n    " + result;
            }
        }
        return result;
    }
}
