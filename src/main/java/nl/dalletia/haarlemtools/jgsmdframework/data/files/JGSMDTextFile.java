/*
 * Holds a text file as a list of lines. loadData reads it line by line, and saveData writes each
 * line followed by the break string from JGSMDHFile.getLinebreak. getText and setText copy the
 * lines out and in. setText marks the object edited, so JGSMDFile's isEdited reflects unsaved
 * changes.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.files;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDError;

public class JGSMDTextFile extends JGSMDFile {
	
	private final ArrayList<String> gLines = new ArrayList<String>();

	public JGSMDTextFile(File file) {
		super(file);
	}

	@Override
	protected boolean loadData() {
		gLines.clear();
		BufferedReader reader;
		try {
			// FileReader decodes with the platform default charset, unlike the UTF-8 used by the
			// INI and XML files.
			reader = new BufferedReader(new FileReader(getFile()));
		} catch (FileNotFoundException ex) {
			addError(new JGSMDError(this, "loadData", "Cannot open file '" + getFullPath() + "' for reading", ex));
			return false;
		}
		try {
			String line;
			// readLine strips the terminator, so "\n", "\r\n" and "\r" all end a line and none is
			// stored; a final break adds no empty line.
			while ((line = reader.readLine()) != null) {
				gLines.add(line);
			}
			return true;
		} catch (IOException ex) {
			addError(new JGSMDError(this, "loadData", "Cannot read from file '" + getFullPath() + "'", ex));
			return false;
		} finally {
			// Runs after both a full read and a failed one, so the reader is closed either way.
			try {
				reader.close();
			} catch (IOException ex) {
				//ignore
			}
		}
	}

	@Override
	protected boolean saveData() {
		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new FileWriter(getFile()));
		} catch (IOException ex) {
			addError(new JGSMDError(this, "saveData", "Cannot open file '" + getFullPath() + "' for writing", ex));
			return false;
		}
		try {
			String lbreak = JGSMDHFile.getLinebreak();
			for (String line : gLines) {
				// Every line, including the last, gets a break, so a file without a final break
				// gains one after a load and save.
				writer.write( line + lbreak );
			}
			writer.flush();
			writer.close();
			return true;
		} catch (IOException ex) {
			addError(new JGSMDError(this, "saveData", "Cannot write to file '" + getFullPath() + "'", ex));
			return false;
		}
	}
	
	/**
	 * A fresh array is returned, so changing it does not alter the stored lines.
	 */
	public String[] getText() {
		String[] result = new String[gLines.size()];
		gLines.toArray(result);
		return result;
	}

	public void setText(String[] value) {
		gLines.clear();
		gLines.addAll(Arrays.asList(value));
		setEdited();
	}
	
	@Override
	protected void clearData() {
		gLines.clear();
	}

}
