/*
 * Exposes an INI-style document stored in one file. JGSMDFile drives loading and saving, while
 * every read, write and section call is forwarded to one JGSMDIniParser that holds the parsed
 * content. loadData and saveData make the parser read and write the file as UTF-8. clearData
 * empties the parser, so each load starts from an empty parser.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.files;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.parsers.JGSMDIniParser;

public class JGSMDIniFile extends JGSMDFile {

	/**
	 * One parser for this object's whole life; clearData empties it rather than replacing it.
	 */
	private final JGSMDIniParser gParser = new JGSMDIniParser();
	
	public JGSMDIniFile(File file) {
		super(file);
	}
	
	@Override
	protected boolean loadData() {
		// The charset is fixed at UTF-8 in both directions, so a saved file reads back with the
		// same decoding.
		return gParser.loadFromFile(getFile(), "UTF-8");
	}
	
	@Override
	protected boolean saveData() {
		return gParser.saveToFile(getFile(), "UTF-8");
	}
	
	/**
	 * Edits go straight into the parser and do not call setEdited, so isEdited on this object does
	 * not reflect them.
	 */
	public String deleteKey(String section, String ident) {
        return gParser.deleteKey(section, ident);
    }

    public TreeMap<String,String> eraseSection(String section) {
		return gParser.eraseSection(section);
    }

	public boolean readSection(String section, ArrayList<String> strings) {
		return gParser.readSection(section, strings);
	}
	
	public void readSections(ArrayList<String> strings) {
		gParser.readSections(strings);
	}
	
	public boolean readSectionValues(String section, ArrayList<String> strings) {
		return gParser.readSectionValues(section, strings);
	}
	
	/**
	 * The default is passed on to the parser, which decides when it is returned instead of a
	 * stored value.
	 */
	public String readString(String section, String ident, String defaultValue) {
		return gParser.readString(section, ident, defaultValue);
	}
		
	public String writeString(String section, String ident, String value) {
		return gParser.writeString(section, ident, value);
	}

	public boolean readBoolean(String section, String ident, boolean defaultValue) {
		return gParser.readBoolean(section, ident, defaultValue);
	}

	public String writeBoolean(String section, String ident, boolean value) {
		return gParser.writeBoolean(section, ident, value);
	}

	public Calendar readCalendar(String section, String ident, String format, Calendar defaultValue) {
		return gParser.readCalendar(section, ident, format, defaultValue);
	}
	
	/**
	 * The parameter order here is section, format, ident, unlike readCalendar's section, ident,
	 * format; both are passed to the parser unchanged.
	 */
	public String writeCalendar(String section, String format, String ident, Calendar value) {
		return gParser.writeCalendar(section, format, ident, value);
	}

	public double readDouble(String section, String ident, double defaultValue) {
		return gParser.readDouble(section, ident, defaultValue);
	}
	
	public String writeDouble(String section, String ident, double value) {
		return gParser.writeDouble(section, ident, value);
	}

	public float readFloat(String section, String ident, float defaultValue) {
		return gParser.readFloat(section, ident, defaultValue);
	}
	
	public String writeFloat(String section, String ident, float value) {
		return gParser.writeFloat(section, ident, value);
	}

	public int readInteger(String section, String ident, int defaultValue) {
		return gParser.readInteger(section, ident, defaultValue);
	}
	
	public String writeInteger(String section, String ident, int value) {
		return gParser.writeInteger(section, ident, value);
	}

	public long readLong(String section, String ident, long defaultValue) {
		return gParser.readLong(section, ident, defaultValue);
	}
	
	public String writeLong(String section, String ident, long value) {
		return gParser.writeLong(section, ident, value);
	}
	
	@Override
	protected void clearData() {
		gParser.clear();
	}
	
}
