package mint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Log of crash report ids, one a line, in crashes.log in the files directory.
 */
class FileLog {

	private static final StringBuilder pending = new StringBuilder();

	/**
	 * Lines only collect in memory; nothing reaches the file before flush.
	 */
	static synchronized void append(String crashId) {
		pending.append(crashId).append('\n');
	}

	/**
	 * Adds the pending lines to the end of the file.
	 */
	static synchronized void flush() {
		try {
			FileWriter writer = new FileWriter(new File(Settings.filesPath, "crashes.log"), true);
			writer.write(pending.toString());
			writer.close();
			// Cleared only after a write that succeeded, so lines from a failed flush are kept for
			// the next one.
			pending.setLength(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
