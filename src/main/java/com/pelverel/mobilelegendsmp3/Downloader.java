package com.pelverel.mobilelegendsmp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a uri over HTTP into a file, reporting progress as it goes.
 */
final class Downloader {

    interface ProgressCallback {

        /** How many more bytes must arrive before onProgress is called again. */
        int getUpdateThreshold();

        /** Told the bytes received so far; returning true stops the download. */
        boolean onProgress(long bytesPulled);

        /** Told the size of the body, when the server gives it. */
        void setTotalBytes(long bytes);
    }

    private Downloader() {
    }

    /**
     * Writes the body of the uri to the file. An HTTP error status or a content type in
     * refusedMimeTypes throws IOException. A download that fails or is stopped leaves no file.
     */
    static void download(String uri, File file, String accept, Collection<String> refusedMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && refusedMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (refusedMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            long contentLength = connection.getContentLengthLong();
            if (contentLength >= 0) {
                callback.setTotalBytes(contentLength);
            }

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytesPulled = 0;
                long nextUpdate = callback.getUpdateThreshold();
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesPulled += count;
                    if (bytesPulled >= nextUpdate) {
                        stopped = callback.onProgress(bytesPulled);
                        nextUpdate = bytesPulled + callback.getUpdateThreshold();
                    }
                }
                complete = !stopped;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
