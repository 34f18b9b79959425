/*
 * Base class for a plugin loaded from a file. It remembers its source file and derives its name
 * from that file. It also tracks a started flag, a running flag and the host application it was
 * started with. The loader calls initialize and then start; run only sets the running flag, and
 * stop clears the started flag and the host reference.
 */
package nl.dalletia.haarlemtools.jgsmdframework.plugin;

import java.io.File;

import nl.dalletia.haarlemtools.jgsmdframework.data.transfer.JGSMDDataTransfer;

public abstract class JGSMDPlugin {
    private boolean gStarted = false;
    private boolean gRunning = false;
    
    private JGSMDPluginApplication gApplication = null;
    
    private File gSource = null;
    
    public File getSource() {return gSource;}
    
    public void initialize(File Source) {
        gSource = Source;
    }
    
    public String getName() {
        // Gives an empty string until initialize has been called with a non-null file.
        String filename = gSource == null ? "" : gSource.getName();
        return filename;
    }
    
    public abstract String getCaption();
    
    public abstract String getVersion();
    
    public void start(JGSMDPluginApplication Application) {
        gStarted = true;
        gApplication = Application;
    }
    
    public void run() {
        gRunning = true;
    }
    
    public void stop() {
        gStarted = false;
        gApplication = null;
    }
    
    public abstract void transfer(JGSMDDataTransfer dataTransfer);
    
    public boolean isStarted() {return gStarted;}
    
    public boolean isRunning() {return gRunning;}
    
    public JGSMDPluginApplication getApplication() {return gApplication;}
}
