/*
 * Callback interface for render results: output file, failure, or progress.
 */
package nl.dalletia.haarlemtools.jgsmedia.renderer;

import java.io.File;

public interface GSMDRenderListener {

    void renderReady(File tempFile);

    void renderFailed();

    void renderProgress(int pos, int max);
    
}
