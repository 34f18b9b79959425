/*
 * Runnable that copies a child process's standard output to System.out, prefixing each line with
 * the application name. It stops when a read finds no line after terminate has been called. It
 * then reads the exit value: on 0 it deletes the temporary files it was given, and otherwise it
 * only reports the failure and keeps them. Call terminate only after the process has ended,
 * because Process.exitValue throws while the process is still running.
 */
package nl.dalletia.haarlemtools.offlineviewer.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import nl.dalletia.haarlemtools.offlineviewer.core.OVCoreHelper;

public class LogStreamReader implements Runnable {
    private final BufferedReader gReader;
    private final Process gProcess;
    /**
     * Private copy of the caller's list, so later changes to that list do not affect deletion; a
     * null list means there is nothing to delete.
     */
    private final ArrayList<File> gTmpFiles = new ArrayList<File>();
    private final String gAppName;
    private boolean gTerminated = false;
    private boolean gDone = false;
    private int gReturnCode = 0;


    public LogStreamReader(String appname, Process p, List<File> tmpFiles) {
        gReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        gProcess = p;
        gAppName = appname;

        if (tmpFiles != null) {
            gTmpFiles.addAll(tmpFiles);
        }
    }

    @Override
    public void run() {
        try {
            String line = gReader.readLine();
            int result_exec;
            while (true) {
                // At end of stream readLine keeps returning null, so this branch polls every 10 ms
                // and checks gTerminated only here, leaving the loop once termination is
                // signalled.
                if (line == null) {
                    OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(10);
                    line = gReader.readLine();

                    if (gTerminated) {
                        result_exec = gProcess.exitValue();

                        if (result_exec == 0) {
                            System.out.println(" > done");
                            // Delete temporary files
                            for (int ii = gTmpFiles.size() - 1; ii >= 0; ii--) {
                                File f = gTmpFiles.get(ii);
                                boolean deleted = false;
                                for (int retry = 0; retry < 30; retry++) {
                                    if (f.delete()) {
                                        deleted = true;
                                        break;
                                    } else {
                                        // Wait a bit (at most 3 seconds in total) and retry
                                        OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(100);
                                    }
                                }

                                if (!deleted) {
                                    try {
                                        System.out.println("!> Could not delete temporary file (" + f.getCanonicalPath() + ")");
                                    } catch (IOException ex) {
                                        System.out.println("!> Could not delete temporary file (" + f.getAbsolutePath() + ")");
                                    }
                                }
                            }
                            gTmpFiles.clear();
                        } else if (gTmpFiles.size() > 0) {
                            System.out.println("!> Could not execute command (" + String.valueOf(result_exec) + "), temporary files are not deleted");
                        } else {
                            System.out.println("!> Could not execute command (" + String.valueOf(result_exec) + ")");
                        }

                        // The exit value is kept for getReturnCode, and gDone is set only after
                        // run leaves the try block.
                        gReturnCode = result_exec;
                        break;
                    }
                } else {
                    System.out.println(" > " + gAppName + " > " + line);
                    line = gReader.readLine();
                }
            }
        } catch (IOException e) {
            System.out.println("!> " + gAppName + " error (" + e.getLocalizedMessage() + ")");
            // -999 reports a read failure in place of an exit value; temporary files are left
            // undeleted on this path.
            gReturnCode = -999;
        }

        gDone = true;
    }

    public boolean isDone() {
        return gDone;
    }

    public void terminate() {
        gTerminated = true;
    }

    public int getReturnCode() {
        return gReturnCode;
    }
}
