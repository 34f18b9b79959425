/*
 * Uses the framework's INI, XML and command-line helpers as the example does, on copies of the
 * files in docs/example. copy puts a fresh copy into the temporary folder, so tests may change
 * files without touching the originals; the docs path is relative, so the tests must run from the
 * project root.
 */
package nl.dalletia.haarlemtools.jgsmdframework.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.dalletia.haarlemtools.jgsmdframework.data.containers.JGSMDDataStruct;
import nl.dalletia.haarlemtools.jgsmdframework.data.files.JGSMDFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.files.JGSMDIniFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.files.JGSMDXMLFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHCommandLine;
import nl.dalletia.haarlemtools.jgsmdframework.data.items.JGSMDCommandLineParameter;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDError;

/**
 * The framework's jobs as the example uses them, on the files of docs/example.
 */
class JGSMDExampleTest {

    @TempDir
    File gFolder;

    /**
     * Files.copy fails if the name was already copied in this test.
     */
    private File copy(String name) throws Exception {
        File file = new File(gFolder, name);
        Files.copy(new File("docs/example", name).toPath(), file.toPath());
        return file;
    }

    @Test
    void iniValueIsChangedSavedAndReadBack() throws Exception {
        File file = copy("example.ini");
        // a line that is neither a section nor a value is passed over
        Files.write(file.toPath(), "this line is no setting\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        JGSMDIniFile ini = new JGSMDIniFile(file);
        assertTrue(ini.load());
        assertEquals("ENG", ini.readString("viewer", "language", "?"));
        ini.writeInteger("viewer", "runs", 7);
        // The overwrite mode is set before save so that save may replace the file it was loaded
        // from.
        ini.setOverwriteMode(JGSMDFile.OVERWRITE_ALWAYS);
        assertTrue(ini.save());
        JGSMDIniFile reread = new JGSMDIniFile(file);
        assertTrue(reread.load());
        // The default -1 would show if the value had not been saved.
        assertEquals(7, reread.readInteger("viewer", "runs", -1));

        JGSMDIniFile missing = new JGSMDIniFile(new File(gFolder, "missing.ini"));
        // A missing file makes load return false and records an error whose cause is the
        // FileNotFoundException.
        assertFalse(missing.load());
        assertTrue(((JGSMDError) missing.getErrors()[0]).getCause() instanceof FileNotFoundException);
    }

    @Test
    void xmlIsTransformedWithTheStylesheet() throws Exception {
        JGSMDXMLFile xml = new JGSMDXMLFile(copy("evidence.xml"));
        assertTrue(xml.load());
        assertEquals("87", xml.getXMLElement("/DALLETIA/ImageInfo/EventData/Speed").getText());
        // After the stylesheet is set, the document root is the transformation's result, so the
        // queries below use /Summary paths.
        assertTrue(xml.setXSLT(copy("summary.xsl")));
        assertEquals("Summary", xml.getXMLRoot().getName());
        assertEquals("37", xml.getXMLElement("/Summary/Excess").getText());
        assertTrue(xml.getStyledXML().contains("SAMPLE-0001"));

        // A missing stylesheet file makes setXSLT return false.
        assertFalse(xml.setXSLT(new File(gFolder, "missing.xsl")));
        File broken = new File(gFolder, "broken.xml");
        // The mismatched closing tag makes the file not well-formed, so load fails and the file
        // does not count as open.
        Files.write(broken.toPath(), "<DALLETIA><ImageInfo></DALLETIA>".getBytes("UTF-8"));
        JGSMDXMLFile malformed = new JGSMDXMLFile(broken);
        assertFalse(malformed.load());
        assertFalse(malformed.isOpen());
    }

    @Test
    void commandLineIsParsedIntoTheDataStructure() {
        ArrayList<JGSMDCommandLineParameter> params = new ArrayList<JGSMDCommandLineParameter>();
        params.add(new JGSMDCommandLineParameter("name", '-', 1));
        params.add(new JGSMDCommandLineParameter("count", '-', 1));
        JGSMDDataStruct options = new JGSMDDataStruct();
        // "loose" comes before any option; "-count" is the last argument and has no value after
        // it.
        JGSMDHCommandLine.parse(new String[] {"loose", "-name", "Sample", "-count"}, params, options);
        assertEquals("Sample", options.getString("name", null));
        // an option without its value gets an empty one; an argument of no option the empty name
        assertEquals("", options.getString("count", null));
        assertEquals("loose", options.getString("", null));
    }
}
