/*
 * Reads a file's bytes off the main thread and hands them to the listener on the main thread once
 * done.
 */
package app.storage;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PdfLoader extends AsyncTask<File, Void, byte[]> {

    public interface OnPdfLoadedListener {
        void onCompleted(byte[] buffer);
    }

    public boolean hasError;
    private final OnPdfLoadedListener listener;

    public PdfLoader(Context context, OnPdfLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected byte[] doInBackground(File... files) {
        try {
            // Only the first file is read. On failure hasError is set and the listener receives
            // null.
            return Files.readAllBytes(files[0].toPath());
        } catch (IOException e) {
            hasError = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] buffer) {
        listener.onCompleted(buffer);
    }
}
