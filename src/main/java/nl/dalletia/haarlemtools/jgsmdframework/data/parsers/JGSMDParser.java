/*
 * Base for text-backed document parsers. Loading reads a file or stream into one string with a
 * line feed after each line, then passes it to setText, which marks the object edited and calls
 * the subclass's parse. The edited flag is cleared afterwards, so freshly loaded content reads as
 * unchanged. Saving is done by the subclass's saveToStream, and problems are recorded through
 * addError and signalled by a false return.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDError;

public abstract class JGSMDParser extends JGSMDBaseObject {

    private boolean gEdited = false;

    protected abstract boolean parse(String inText);

    @Override
    public void clearErrors() {
        super.clearErrors();
    }

    /**
     * Uses [loadFromStream] to load file from disk
     *
     * @param f          File to load
     * @param inEncoding Encoding used to load this file
     * @return True if loaded successful, false otherwise
     */
    public boolean loadFromFile(File f, String inEncoding) {
        // Checked first so a missing file gets its own message; the open below can still fail, for
        // example on a directory.
        if (!f.exists()) {
            addError(new FileNotFoundException(String.format("File '%s' does not exist", JGSMDHFile.getFullFile(f))));
            return false;
        }
        try {
            return loadFromStream(new FileInputStream(f), inEncoding);
        } catch (FileNotFoundException ex) {
            addError(new JGSMDError(this, "loadFromFile", "Cannot load from file '" + JGSMDHFile.getFullPath(f) + "'", ex));
            return false;
        }
    }

    /**
     * readLine strips a line feed, a carriage return or both, and each line is ended again with
     * one line feed, so parse always receives line feeds, including after the last line.
     */
    public boolean loadFromStream(InputStream s, String inEncoding) {
        BufferedReader bufReader;
        try {
            bufReader = new BufferedReader(new InputStreamReader(s, inEncoding));
        } catch (UnsupportedEncodingException ex) {
            addError(ex);
            return false;
        }
        StringBuilder strBuild = new StringBuilder();
        try {
            String line;
            while ((line = bufReader.readLine()) != null) {
                strBuild.append(line);
                strBuild.append('\n');
            }
        } catch (IOException ex) {
            addError(new JGSMDError(this, "loadFromStream", "Cannot load from stream", ex));
            return false;
        }
        boolean result = setText(strBuild.toString());
        // Reset after setText has set it, so content just loaded is not reported as edited.
        gEdited = false;
        try {
            // A failure while closing is ignored; the parse result still stands.
            s.close();
        } catch (IOException ex) {
        }
        return result;
    }

    /**
     * Appends getText split on line feeds without clearing outLines and always returns true;
     * carriage returns, such as those written by the INI parser, stay at the end of each entry.
     */
    public boolean getLines(ArrayList<String> outLines) {
        String value = getText();
        String[] values = value == null ? new String[0] : value.split("\\n");
        outLines.addAll(Arrays.asList(values));
        return true;
    }

    public abstract String getText();

    /**
     * FileOutputStream creates or truncates the file; the stream is handed to saveToStream, which
     * in the INI parser also closes it.
     */
    public boolean saveToFile(File f, String inEncoding) {
        try {
            FileOutputStream fstr = new FileOutputStream(f);
            return saveToStream(fstr, inEncoding);
        } catch (FileNotFoundException ex) {
            addError(new JGSMDError(this, "saveToFile", "Cannot write to file '" + JGSMDHFile.getFullPath(f) + "'", ex));
        }
        return false;
    }

    public abstract boolean saveToStream(OutputStream ostr, String inEncoding);

    /**
     * The edited flag is set before parsing, so it stays set even when parse returns false.
     */
    public boolean setText(String inValue) {
        setEdited();
        return parse(inValue);
    }

    public boolean isEdited() {
        return gEdited;
    }

    protected void setEdited() {
        gEdited = true;
    }

    public abstract void clear();
}
