/*
 * Downloads a URL to a local file in an AsyncTask and reports start, percentage progress and a
 * result string to an optional DownloadListener. execute takes two strings: the URL and the target
 * file path. The listener must be set before execute, or onStart will not reach it.
 * getDownloadPath builds such a target path inside the public Downloads directory.
 */
package com.xiaomi.mitv.phone.tvassistant.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private DownloadListener listener;

    public DownloadTask(Context context) {
        this.context = context;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            Log.i("Download", "Filename " + sUrl[0]);
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            Log.i("Download", "Connect");
            connection.connect();
            Log.i("Download", "Connect Down");

            // Only 200 counts as success, and the output file is not created for any other code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i("Download", "error " + connection.getResponseMessage());
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            Log.i("Download", "code " + connection.getResponseCode());

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            Log.i("Download", "FilenameLen " + fileLength + " " + sUrl[1]);
            //download
            input = connection.getInputStream();
            // Creates the file at sUrl[1], or truncates it if it exists.
            output = new FileOutputStream(new File(sUrl[1]));

            byte data[] = new byte[4096];
            long total = 0;
            Log.i("Download", "FilenameLen " + fileLength);
            int count;
            while ((count = input.read(data)) != -1) {
                // stop when the task has been cancelled
                if (isCancelled()) {
                    // On cancel, the chunk just read is not written and the partial file is left
                    // on disk. AsyncTask then calls onCancelled rather than onPostExecute.
                    input.close();
                    return null;
                }
                total += count;
                if (fileLength > 0) {// only if total length is known
                    // total is a long, so total * 100 cannot overflow. For example, 2048 bytes of
                    // 4096 reports 50.
                    publishProgress((int) (total * 100 / fileLength));
                    Log.i("Download", "progess " + total);
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a missing second argument, is turned into an error string
            // instead of propagating.
            return e.toString();
        } finally {
            // Runs on every path, including the early returns, so streams are closed and the
            // connection is released.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread before doInBackground starts.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

     @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (listener != null) {
            // progress[0] is the 0–100 percentage passed to publishProgress.
            listener.onProgress(progress[0]);
        }
    }

    /**
     * A null result means the download completed. Any other value is an error message.
     */
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    public interface DownloadListener {
        void onStart();

        void onProgress(Integer percent);

        void onResult(String result);
    }

    /**
     * Returns the absolute path of filename inside the public Downloads directory, creating that
     * directory if needed. For example, "app.apk" becomes <Downloads>/app.apk. If there is no
     * directory, a file sits in its place, mkdirs fails or filename is null, the failure is logged
     * and null is returned.
     */
    public static String getDownloadPath(String filename) {
        String pathname = null;
        try {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (file == null) {
                throw new IllegalStateException("Failed to get external storage public directory");
            } else if (file.exists()) {
                if (!file.isDirectory()) {
                    throw new IllegalStateException(file.getAbsolutePath() + " already exists and is not a directory");
                }
            } else if (!file.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + file.getAbsolutePath());
            }

            if (filename == null) {
                throw new NullPointerException("subPath cannot be null");
            }
            // withAppendedPath treats filename as an already-encoded segment, and getPath decodes
            // it again.
            Uri fileUri = Uri.withAppendedPath(Uri.fromFile(file), filename);

            pathname = new File(fileUri.getPath()).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pathname;
    }
}
