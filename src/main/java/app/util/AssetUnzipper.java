/*
 * Copies every entry of a zip stored in the app assets into the app's private files directory.
 * Each entry is written under its entry name and overwrites any file already there. Errors are
 * printed and swallowed, so callers cannot tell whether extraction finished.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.dravedex.guias.alpelupe.model.MyApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetUnzipper {


    /**
     * Unzip a .zip file from assets
     *
     * @param path Relative path of the zip file in assets
     */
    public static void extractZip(String path) {

        int size;

        byte[] buffer = new byte[1024];

        ZipInputStream zin = null;
        FileOutputStream fout = null;

        try {
            Context context = MyApplication.appContext;

            AssetManager am = context.getAssets();

            // openFd needs the asset to be stored uncompressed in the package. Otherwise it
            // throws, and the catch below ends the method with nothing written.
            AssetFileDescriptor afd = am.openFd(path);
            zin = new ZipInputStream(afd.createInputStream());

            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {

                // openFileOutput takes flat file names only, so entries inside zip folders are not
                // handled here.
                fout = context.openFileOutput(ze.getName(), Context.MODE_PRIVATE);

                while ((size = zin.read(buffer)) > 0) {
                    fout.write(buffer, 0, size);
                }

                zin.closeEntry();

                // Nulling each stream after it is closed keeps the finally block from closing it a
                // second time.
                if (fout != null) {
                    fout.close();
                    fout = null;
                }
            }

            zin.close();
            zin = null;

        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zin != null) {
                    zin.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }


} // class
