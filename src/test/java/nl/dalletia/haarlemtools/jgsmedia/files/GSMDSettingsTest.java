/*
 * Checks the settings store through two instances opened on the same temporary folders, so that
 * what one saves the next one reads. The first test covers the change, save, undo and discard
 * cycle. The second writes program defaults with writeDefaults before each open(), and checks that
 * a newer defaults file updates only the values the user has not set.
 */
package nl.dalletia.haarlemtools.jgsmedia.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GSMDSettingsTest {

	@TempDir
	File gFolder;

	private GSMDSettings open() {
		// Every call passes the same program folder "exe" and user folder "user", so a second
		// instance sees what an earlier one saved.
		return new GSMDSettings("Test", new File(gFolder, "exe"), "Test", new File(gFolder, "user").getPath());
	}

	private void writeDefaults(String... pairs) throws IOException {
		// Defaults sit under the program folder, so writeDefaults must run before open() for that
		// instance to pick them up.
		File folder = new File(gFolder, "exe/Settings/DALLETIA/Test");
		folder.mkdirs();
		Properties props = new Properties();
		// Pairs are read as key, value, key, value; an odd count ends with an
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		File file = new File(folder, "Test.properties");
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		// the copy in the user folder is refreshed only from a newer program copy
		file.setLastModified(System.currentTimeMillis() + 10000 * pairs.length);
	}

	@Test
	void savedSettingIsReadBackUndoneAndDiscarded() {
		GSMDSettings settings = open();
		settings.setSetting("language", "Dutch");
		// The key set as "language" is reported changed when asked as "LANGUAGE".
		assertTrue(settings.isChanged("LANGUAGE"));
		settings.saveChanges();
		assertFalse(settings.isChanged());

		GSMDSettings reread = open();
		assertEquals("Dutch", reread.getSetting("language", null));
		reread.setSetting("language", "German");
		reread.setSetting("zoom", "2");
		// undo removes the most recent change, zoom, and returns its key, while the German change
		// stays pending.
		assertEquals("zoom", reread.undo());
		assertFalse(reread.containsSetting("zoom"));
		// Discarding drops the pending German, leaving the saved Dutch.
		reread.discardChanges();
		assertEquals("Dutch", reread.getSetting("language", null));
	}

	@Test
	void changedDefaultsReachOnlyTheValuesTheUserKept() throws IOException {
		writeDefaults("a", "1", "b", "1");
		GSMDSettings settings = open();
		assertEquals("1", settings.getSetting("a", null));
		settings.setSetting("b", "user");
		settings.saveChanges();

		// Six strings move the timestamp 60 s ahead, against 40 s for the first call, so this copy
		// is the newer one and is taken up.
		writeDefaults("a", "2", "b", "2", "c", "3");
		GSMDSettings reread = open();
		assertEquals("2", reread.getSetting("a", null));
		// The default for b changed to 2, but the user's own value is kept; a follows the new
		// default and c arrives as a new key.
		assertEquals("user", reread.getSetting("b", null));
		assertEquals("3", reread.getSetting("c", null));
	}
}
