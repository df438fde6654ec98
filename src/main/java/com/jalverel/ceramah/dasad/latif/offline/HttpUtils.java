package com.jalverel.ceramah.dasad.latif.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class HttpUtils {

    /**
     * Told of a transfer's size and progress; onProgress returning true stops the transfer.
     */
    interface ProgressListener {
        int getBufferSize();

        boolean onProgress(long byteCount);

        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection to uri; accept and userAgent are sent only when not null.
     */
    static HttpURLConnection openConnection(final String uri, final String accept, final String userAgent,
                                            final int connectTimeout, final int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's MIME type, its parameters aside, is one of mimeTypes.
     */
    static boolean hasContentType(final HttpURLConnection connection, final Collection<String> mimeTypes) {
        String contentType = connection.getContentType();

        if (contentType == null) {
            return false;
        }
        int p = contentType.indexOf(';');
        String mimeType = (p >= 0 ? contentType.substring(0, p) : contentType).trim().toLowerCase(Locale.ROOT);
        return mimeTypes.contains(mimeType);
    }

    /**
     * Writes the response body to file, telling the listener after each full buffer. A response
     * other than 2xx is an IOException; a transfer the listener stops leaves no file behind.
     */
    static void downloadToFile(final HttpURLConnection connection, final File file, final ProgressListener listener)
            throws IOException {
        try {
            int code = connection.getResponseCode();

            // code / 100 keeps the hundreds digit, so 200 to 299 pass while 304 or 404 throw. A
            // response without a valid status line gives -1, which also throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // getContentLength is -1 when the length is unknown or does not fit in an int, so
            // listeners must accept -1.
            listener.setTotalBytes(connection.getContentLength());
            // The size must be positive. Every progress report before the last one grows by
            // exactly this many bytes.
            byte[] buffer = new byte[listener.getBufferSize()];
            long byteCount = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);

            try {
                int n = 0;

                while (!stopped && n >= 0) {
                    // Fill the whole buffer, or up to the end of the body
                    int filled = 0;

                    // read may return fewer bytes than asked for, so keep reading until the buffer
                    // is full or read returns -1. n keeps the -1 to end the outer loop.
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += n;
                    }
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        byteCount += filled;
                        // A running total: with an 8192-byte buffer, a 20000-byte body reports
                        // 8192, 16384, then 20000.
                        stopped = listener.onProgress(byteCount);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                // Deleted only after both streams are closed, so the file is no longer held open.
                file.delete();
            }
        } finally {
            // Disconnects even when the status check or the copy throws.
            connection.disconnect();
        }
    }
}
