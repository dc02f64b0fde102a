package com.solvivel.babbalrai;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies a URL into a file, telling the callback the size and the progress, which may stop it;
 * only a copy that reaches the end of the stream leaves the file.
 */
public class Downloader {

    public interface DownloadCallback {
        void setTotalBytes(long total);

        // Returns true when the download should stop.
        boolean onProgress(long bytesRead);

        int getBufferSize();
    }

    public static void download(String fromUri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (null != acceptHeader) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Codes of 400 and above stop the download before the target file is opened.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String mimeType = connection.getContentType();
            if (null != mimeType && null != unacceptableMimeTypes) {
                // Parameters are dropped, so "audio/mpeg; charset=x" is looked up as "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLength is -1 when the length is unknown; the callback then gets 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File parent = target.getParentFile();
            if (null != parent) {
                // The mkdirs result is not checked; if the directory cannot be made, the
                // FileOutputStream below throws.
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            // Stays -1 only when the loop reached the end of the stream; a break or an exception
            // leaves another value, and the finally then deletes the file.
            int n = 0;
            try {
                // getBufferSize must be positive: with a zero-length buffer read returns 0 and the
                // loop never ends.
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytesRead = 0;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    // Asked after the write, so the byte count passed includes the chunk just
                    // written.
                    if (callback.onProgress(bytesRead)) {
                        break;
                    }
                }
            } finally {
                out.close();
                in.close();
                // A copy stopped or broken before the end of the stream leaves no part file
                if (n != -1) {
                    target.delete();
                }
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
