package com.mivorio.dev876742.app999136;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies one HTTP resource to one file. A failed, rejected or cancelled download leaves no file
 * behind, so a later request without overwrite never takes a partial file for a finished one.
 */
public class HttpDownloader {

    public interface ProgressListener {
        // Bytes between two onProgress calls.
        int getProgressInterval();

        // Returning true cancels the download.
        boolean onProgress(long bytes);

        // Called once before the body is read; 0 when the server gives no length.
        void setTotalBytes(long totalBytes);
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // "text/html; charset=UTF-8" is matched by its "text/html" part.
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable MIME type: " + type);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0, reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= listener.getProgressInterval()) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
