/*
 * Checked exception that carries no data; only its type signals the condition.
 */
package nl.dalletia.haarlemtools.offlineviewerplugin.interfaces;

public class OVNoRenderException extends Exception
{

}
