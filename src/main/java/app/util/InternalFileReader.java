/*
 * Reads a whole file from the app's private files directory into a String.
 */
package app.util;

import android.content.Context;

import com.dravedex.guias.alpelupe.model.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class InternalFileReader {

    public static String readInternalFile(String fileName) {

        // Uses the application context, so it reads the same directory that AssetUnzipper writes
        // through openFileOutput.
        Context context = MyApplication.appContext;

        int DEFAULT_BUFFER_SIZE = 1024;

        ByteArrayOutputStream strBuffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];

        int nread = 0;

        FileInputStream fis = null;

        try {
            // A missing file or a read error is printed and yields an empty string, or the part
            // read so far, because strBuffer is still returned.
            fis = context.openFileInput(fileName);

            // The bytes are gathered and decoded once, with the default charset, so a multibyte
            // character split across two reads stays whole.
            while ((nread = fis.read(bytes)) != -1) {

                strBuffer.write(bytes, 0, nread);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing happens in finally, so the stream is released on every path.
            if (fis != null) {

                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return strBuffer.toString();
    }


} // class
