/*
 * Keeps a settings file of named sections, each an ordered map of field to value, stored in a
 * length-prefixed binary layout and loaded lazily. Every getter and setValue call load when
 * nothing is loaded yet, and access to the map itself runs under the instance lock. The file holds
 * a section count, then for each section a name string, an entry count and one "field=value"
 * string per entry. save writes that layout to a side file and swaps it in.
 */
package app.clinical;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IniFile {
	private String path = null;

	/**
	 * Section names are stored lower-cased while field names keep their case; null means not yet
	 * loaded, and after any load attempt this is a map, possibly empty.
	 */
	private Map<String, Map<String, String>> sections = null;

	public IniFile(String iniFilePath) {
		this.path = iniFilePath;
	}

	private boolean readEntry(DataInputStream dataInput, String segment)
			throws IOException {
		// Blank lines and lines starting with ';' are skipped; a line without '=' reaches setValue
		// with a null value, which setValue refuses with a warning, so only field=value lines are
		// kept.
		String dataLeft = readString(dataInput);
		if(!StringUtils.isBlank(dataLeft)
				&& !dataLeft.startsWith(";")) {
			final int position = dataLeft.indexOf("=");
			if (position == -1) {
				setValue(segment, dataLeft, null);
			} else {
				// Only the first '=' splits, so "a=b=c" stores field "a" with value "b=c", and
				// each "<br>" becomes a newline again, undoing what save wrote.
				setValue(segment, dataLeft.substring(0, position), StringUtils
						.replace(dataLeft.substring(position + 1), "<br>", "\n"));
			}
		}

		return true;
	}

	private String readString(DataInputStream dataInput) throws IOException {
		// Each string is a four-byte big-endian byte count followed by that many UTF-16 bytes; a
		// count below 0 or above 10000 is raised as EOFException, which load catches.
		final int size = dataInput.readInt();

		if (size < 0) {
			throw new EOFException(
					"Got a negative number reading in contentBytes size. "
							+ "Ini file may be corrupted.");
		}

		if (size > 10000) {
			throw new EOFException(
					"Got too large a number reading in contentBytes size. "
							+ "Ini file may be corrupted.");
		}

		final byte[] contentBytes = new byte[size];
		dataInput.readFully(contentBytes);

		final String content = new String(contentBytes, "UTF-16");
		return StringUtils.trim(content);
	}

	private boolean readSection(DataInputStream dataInput)
			throws IOException {
		final String segment = readString(dataInput);
		final int entryCount = dataInput.readInt();

		for (int a = 0; a < entryCount; a++) {
			if (!readEntry(dataInput, segment)) {
				return false;
			}
		}

		return true;
	}

	private void writeString(DataOutputStream dataInput,String content)
		throws IOException {
		// Java's UTF-16 encoder adds a two-byte byte-order mark, so "a=b" takes 2 + 3×2 = 8 bytes;
		// the 10000-byte cap matches the one readString enforces.
		byte[] contentBytes = StringUtils.sanitize(content).getBytes("UTF-16");
		if (contentBytes.length > 10000) {
			throw new IOException("String too long to store in ini file.");
		}
		dataInput.writeInt(contentBytes.length);
		dataInput.write(contentBytes);
	}

	public String getValue(String segment, String field,
			String defaultValue) {
		return getValueOrWarn(segment, field, defaultValue, false);
	}

	public String getValueOrWarn(String segment, String field,
			String defaultValue, boolean showWarning) {
		if (this.sections == null) {
			load();
		}
		String storedValue = null;
		synchronized (this) {
			Map<String, String> section = getSection(segment);
			if (section != null) {
				storedValue = section.get(field);}
		}
		// The stored value wins over defaultValue; a warning is logged only when showWarning is
		// set and the field is absent.
		if (storedValue == null) {
			if (showWarning) {
				Logger.logWarning("No setting in " + this.path + ": Using "
					+ "default value " + defaultValue + " for " + segment +
					"." + field);
                }
		} else {
            defaultValue = storedValue;
        }
		return(defaultValue);
	}

	public SmartList<String> getKeys(String segment) {
		if (this.sections == null) {
			load();
		}

		synchronized (this) {
			Map<String, String> section = getSection(segment);
			if(section != null)
				return(new SmartList<String>(section.keySet()));
		}
		return new SmartList<String>();
	}

	public Map<String,String> getSection(String name) {
		if(sections == null)
			load();
		synchronized (this) {
			// The requested name is lower-cased to match how setValue stores it, so section names
			// are case-insensitive.
			return sections.get(name.toLowerCase());
		}
	}

	public SmartList<String> listSections() {
		return(listSectionNames(false));
	}

	/** @return the names of all sections in this ini file, in the order they
	*   were added, optionally lower-cased.
	*/
	public SmartList<String> listSectionNames(boolean forceLowerCase) {
		if(sections == null)
			load();
		SmartList<String>result;
		synchronized (this) {
			result = new SmartList<String>(sections.keySet());
		}
		if(forceLowerCase)
			return(SmartList.transform(result, new Mapper<String,String>() {
				@Override
				public String keyOf(String aString) {
					return(aString.toLowerCase());
				}
			}));			
		return(result);
	}

	public synchronized boolean load() {
		// Loading happens at most once per instance: once sections exists, even empty after a
		// missing or bad file, later calls return false without touching the disk.
		if (sections != null) {
			return false;
		}
		sections = new LinkedHashMap<String,Map<String, String>>();

		File iniFile = new File(path);
		if (!iniFile.exists()) {
			return false;
		}
		FileUtils.logFileInfo(iniFile);
		FileInputStream file = null;
		DataInputStream dataInput = null;
		boolean failed = false;
		try {
			file = new FileInputStream(iniFile);
			dataInput = new DataInputStream(file);

			final int entrySize = dataInput.readInt();

			for (int a = 0; a < entrySize; a++) {
				if (!readSection(dataInput)) {
					return false;
				}
			}
		} catch (final Throwable ex) {
			Logger.logError(ex);
			// Any failure while parsing, including the size checks in readString, is logged and
			// the file is deleted once its streams are closed; sections read before the error stay
			// in memory.
			failed = true;
		} finally {
			FileUtils.closeInputQuietly(dataInput);
			FileUtils.closeInputQuietly(file);
		}
		if (failed) {
			// The unreadable file is discarded after the streams are closed.
			FileUtils.deleteFile(iniFile);
			return false;
		}
		return true;
	}

	public boolean setValue(String segment, String field,
			String value) {
		if (this.sections == null) {
			load();
		}

		// Null fields or values are refused, and so are field names containing '=', since
		// readEntry splits each line at its first '='.
		if (field == null || value == null) {
			Logger.logWarning("Trying to set field with invalid data. Segment [" +
				segment + "], Field [" + field + "], Data [" + value + "]");
			return false;
		} else {
			if (field.indexOf("=") > -1) {
				Logger.logWarning("Can't have '=' in field name. Segment [" +
					segment + "], Field [" + field + "], Data [" + value + "]");
				return false;
			}
		}
		synchronized (this) {
			Map<String, String> section = getSection(segment);
			if(section == null) {
				section = new LinkedHashMap<String, String>();
				sections.put(segment.toLowerCase(), section);
			}
			section.put(field, value);
		}
		return true;
	}

	public void save() {
		synchronized (this) {
			// Data goes to a file named path plus "_new", so the existing file is untouched if
			// writing fails; the old file is deleted only after the new one is written and closed.
			File newIni = new File(path + "_new");
			FileOutputStream fos = null;
			DataOutputStream dos = null;
			try {
				fos = new FileOutputStream(newIni);
				BufferedOutputStream bus = new BufferedOutputStream(fos, 65536);
				dos = new DataOutputStream(bus);

				synchronized (this) {
					final ArrayList<String> segments = listSections();
					final int count = segments.size();
					dos.writeInt(count);

					for (int a = 0; a < count; a++) {
						final String segment = segments.get(a);
						writeString(dos, segment);

						ArrayList<String> lines = getKeys(segment);
						int lineCount = lines.size();
						dos.writeInt(lineCount);
						
						for (int x = 0; x < lineCount; x++) {
							final String field = lines.get(x);
							String value = getValue(segment, field, "");
							if (!StringUtils.isBlank(value)) {
								// Newlines are stored as "<br>" so each entry stays one string;
								// readEntry converts them back.
								value = StringUtils.replace(value, "\n", "<br>");
							}
							writeString(dos, StringConcat.concat(field, "=", value));
						}
					}
				}
			} catch (final Exception ex) {
				Logger.log("Unable to save ini file " + this.path);
				Logger.logError(ex);
				return;
			} finally {
				try {
					FileUtils.flushAndCloseQuietly(dos);
				} catch (Throwable t) {
					Logger.log("Failed to close output stream(s) when writing ini file: " + t.toString());
				}
			}

			final File iniFile = new File(path);
			// If the old file cannot be deleted, the new content stays in the side file and no
			// rename is tried.
			if (!FileUtils.tryDelete(iniFile)) {
				Logger.logWarning("Failed to delete existing ini file [" +
					iniFile.getAbsolutePath() + "]");
				return;
			}

			if (!newIni.renameTo(iniFile)) {
				Logger.logWarning("Failed to rename ini file [" +
					newIni.getAbsolutePath() + "] to [" +
					iniFile.getAbsolutePath() + "]");
			}
		}
	}
}
