/*
 * Stamps the version from the bundled version properties into project files by rewriting each
 * file's text in place. Each update method reads a whole file as UTF-8 and runs replaceAll with a
 * regex that finds the old version marker. The match is replaced with a String.format of the
 * matching template, and the result is written back to the same path. The release-notes,
 * after-notes and setup methods also pull in the change log, while main runs the pom update and
 * then the help-text update.
 */
package nl.dalletia.haarlemtools.gsmj2convert.gsmj2convert;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nl.dalletia.haarlemtools.gsmj2convert.util.PropertyReader;

public class UpdateVersion {

    // --- version info in pom.xml
    private static final String POM_XML                                      = "./pom.xml";
    /**
     * Matches this project's artifactId, then a newline, a tab and the version element; the lazy
     * group stops at the first closing version tag. If the file uses spaces or CRLF instead of
     * this exact layout, nothing matches and the file is written back unchanged.
     */
    private static final String POM_XML_VERSION_REGEX_TEMPLATE               = "<artifactId>gsmj2convert</artifactId>\n\t<version>(.+?)</version>";
    private static final String POM_XML_VERSION_TEMPLATE                     = "<artifactId>gsmj2convert</artifactId>\n\t<version>%s</version>";
    
    // --- version info in ./docs/gsmj2convert_help.txt
    private static final String GSMJ2_CONVERT_HELP                           = "./docs/gsmj2convert_help.txt";
    /**
     * The " {3}" part requires exactly three spaces before the next line's text, and the template
     * writes those three spaces back literally, so the block keeps the shape the regex expects.
     */
    private static final String GSMJ2_CONVERT_HELP_VERSION_REGEX_TEMPLATE    = " > GSMJ2Convert version (.+?)\n {3}GS Media";
    private static final String GSMJ2_CONVERT_HELP_VERSION_TEMPLATE          = " > GSMJ2Convert version %s\n   GS Media";
    
    // --- version info in /docs/GSMJ2Convert Release Notes.txt
    private static final String GSMJ2_CONVERT_RELEASE_NOTES_TXT              = "./docs/GSMJ2Convert Release Notes.txt";
    /**
     * Anchors on the header sentence that is followed by a space and a blank line; the replacement
     * writes that sentence again and then a new Version entry holding the change log.
     */
    private static final String GSMJ2_CONVERT_RELEASE_NOTES_TXT_REGEX_TEMPLATE= "Gatsometer tracking number. \n\n";
    private static final String GSMJ2_CONVERT_RELEASE_NOTES_TXT_TEMPLATE     = "Gatsometer tracking number.\n\nVersion %s:\n\n- %s\n\n";
    
    // --- version info in /docs/GSMJ2Convert Release Notes.rtf
    private static final String GSMJ2_CONVERT_RELEASE_NOTES_RTF              = "./docs/GSMJ2Convert Release Notes.rtf";
    private static final String GSMJ2_CONVERT_RELEASE_NOTES_RTF_REGEX_TEMPLATE= "Gatsometer tracking number\\. \\\\\n";
    /**
     * This is a replaceAll replacement string, so each pair of backslashes in the resulting string
     * stands for one literal backslash; four backslashes in the source therefore become one RTF
     * backslash in the written file.
     */
    private static final String GSMJ2_CONVERT_RELEASE_NOTES_RTF_TEMPLATE     = "Gatsometer tracking number. \\\\\n\\\\\n\\\\pard\\\\pardeftab720\\\\ri0\\\\partightenfactor0\n\\\\cf0 \\\\ul \\\\ulc0 Version %s:\\\\ulnone  \\\\\n\\\\pard\\\\pardeftab720\\\\ri380\\\\partightenfactor0\n\\\\cf0 \\\\\n- %s\\\\\n\\\\pard\\\\pardeftab720\\\\ri0\\\\partightenfactor0\n\\\\cf0 \\\\";
    
    // --- version info in ./docs/GSMJ2Convert After.rtf
    private static final String GSMJ2_CONVERT_AFTER_RTF                      = "./docs/GSMJ2Convert After.rtf";
    private static final String GSMJ2_CONVERT_AFTER_RTF_REGEX_TEMPLATE       = "Gatsometer tracking number\\. \n";
    private static final String GSMJ2_CONVERT_AFTER_RTF_TEMPLATE             = "Gatsometer tracking number. \\\n\\pard\\pardeftab720\\ri-386\\partightenfactor0\n\\cf0 \\ul Version %s:\\ulnone  \\\n\\pard\\pardeftab720\\ri-6\\partightenfactor0\n\\cf0 \\\n- %s\\\n\\";
    
    // --- version info in ./Setup_GSMJ2Convert.iss
    private static final String GSMJ2_SETUP_GSMJ2_CONVERT                    = "./Setup_GSMJ2Convert.iss";
    /**
     * Captures the quoted AppVersion define of the setup script; the template rewrites the whole
     * define line with the new version.
     */
    private static final String GSMJ2_SETUP_GSMJ2_CONVERT_REGEX_TEMPLATE     = "#define AppVersion \"(.+?)\"";
    private static final String GSMJ2_SETUP_GSMJ2_CONVERT_TEMPLATE           = "#define AppVersion \"%s\"";

    
    public static void main(String args[]) throws IOException {
        
        // Each step fetches the version through PropertyReader. An IOException aborts the run, so
        // if the help update fails, the pom has already been rewritten.
        updatePomXml();
        updateGsmj2ConvertHelp();
    }

    
    private static void updatePomXml() throws IOException {
        
        String content = readFile(POM_XML);
        // The formatted text is used as the replaceAll replacement, so a dollar sign or backslash
        // in the version is read as a group reference or escape, not copied as is.
        content = content.replaceAll(POM_XML_VERSION_REGEX_TEMPLATE,
                String.format(POM_XML_VERSION_TEMPLATE, PropertyReader.getInstance().getVersion()));
        writeFile(POM_XML, content);
    }

    
    private static void updateGsmj2ConvertHelp() throws IOException {
        
        String content = readFile(GSMJ2_CONVERT_HELP);
        content = content.replaceAll(GSMJ2_CONVERT_HELP_VERSION_REGEX_TEMPLATE,
                String.format(GSMJ2_CONVERT_HELP_VERSION_TEMPLATE, PropertyReader.getInstance().getVersion()));
        writeFile(GSMJ2_CONVERT_HELP, content);
        
    }

    
    private static void updateGsmj2ConvertReleaseNotesTxt() throws IOException {
        
        String content = readFile(GSMJ2_CONVERT_RELEASE_NOTES_TXT);
        content = content.replaceAll(GSMJ2_CONVERT_RELEASE_NOTES_TXT_REGEX_TEMPLATE,
                String.format(GSMJ2_CONVERT_RELEASE_NOTES_TXT_TEMPLATE, PropertyReader.getInstance().getVersion(), PropertyReader.getInstance().getChangeLog()));
        writeFile(GSMJ2_CONVERT_RELEASE_NOTES_TXT, content);
        
    }

    
    private static void updateGsmj2ConvertReleaseNotesRtf() throws IOException {
        
        String content = readFile(GSMJ2_CONVERT_RELEASE_NOTES_RTF);
        content = content.replaceAll(GSMJ2_CONVERT_RELEASE_NOTES_RTF_REGEX_TEMPLATE,
                String.format(GSMJ2_CONVERT_RELEASE_NOTES_RTF_TEMPLATE, PropertyReader.getInstance().getVersion(), PropertyReader.getInstance().getChangeLog()));
        writeFile(GSMJ2_CONVERT_RELEASE_NOTES_RTF, content);
        
    }

    
    private static void updateGsmj2ConvertAfterRtf() throws IOException {
        
        String content = readFile(GSMJ2_CONVERT_AFTER_RTF);
        content = content.replaceAll(GSMJ2_CONVERT_AFTER_RTF_REGEX_TEMPLATE,
                String.format(GSMJ2_CONVERT_AFTER_RTF_TEMPLATE, PropertyReader.getInstance().getVersion(), PropertyReader.getInstance().getChangeLog()));
        writeFile(GSMJ2_CONVERT_AFTER_RTF, content);
        
    }

    
    private static void updateSetupGsmj2Convert() throws IOException {
        
        String content = readFile(GSMJ2_SETUP_GSMJ2_CONVERT);
        content = content.replaceAll(GSMJ2_SETUP_GSMJ2_CONVERT_REGEX_TEMPLATE,
                String.format(GSMJ2_SETUP_GSMJ2_CONVERT_TEMPLATE, PropertyReader.getInstance().getVersion()));
        writeFile(GSMJ2_SETUP_GSMJ2_CONVERT, content);
        
    }
    
    
    private static String readFile(String file) throws IOException {
        
        // Relative names resolve against the process working directory, so the tool must run from
        // the project root; the whole file is loaded into memory at once.
        Path path = Paths.get(file);
        Charset charset = StandardCharsets.UTF_8;
        return new String(Files.readAllBytes(path), charset);
        
    }
    
    
    private static void writeFile(String file, String content) throws IOException {
        
        Path path = Paths.get(file);
        Charset charset = StandardCharsets.UTF_8;
        
        // Files.write with no options creates the file or truncates it, so the previous content is
        // replaced entirely.
        Files.write(path, content.getBytes(charset));
    }
    
}
