package mint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps payloads in the files directory for a later send.
 */
class Storage {

	/**
	 * Writes the payload to a new file named mint*.txt in Settings.filesPath.
	 */
	static synchronized void save(String payload) {
		try {
			// createTempFile adds a unique part between prefix and suffix, so payloads do not
			// overwrite each other.
			File file = File.createTempFile("mint", ".txt", new File(Settings.filesPath));
			FileWriter writer = new FileWriter(file);
			writer.write(payload);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
