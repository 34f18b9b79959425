/*
 * Reports accumulated errors, either all of them or only those new to a sender.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.base;

public interface JGSMDObject {
    boolean hasErrors();
    Throwable[] getErrors();
    Throwable[] getNewErrors(String sender);
}
