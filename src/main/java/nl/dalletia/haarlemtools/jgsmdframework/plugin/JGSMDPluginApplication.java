/*
 * Host interface that is handed to each plugin on start and takes data transfers.
 */
package nl.dalletia.haarlemtools.jgsmdframework.plugin;

import nl.dalletia.haarlemtools.jgsmdframework.data.transfer.JGSMDDataTransfer;

public interface JGSMDPluginApplication {
    public boolean transfer(JGSMDDataTransfer dataTransfer);
}
