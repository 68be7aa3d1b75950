package com.dalvitix.dev9.englishaudiobiblekjv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Opens HTTP connections and copies their bodies to files for FileDownloader.
 */
public final class HttpUtils {

    /**
     * Redirects followed by openConnection, including those from http to https, which
     * HttpURLConnection does not follow on its own.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Receives the size of the body and the progress of its copy. setTotalBytes is called before
     * getBufferSize, so the buffer may depend on the size.
     */
    public interface DownloadListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Called with the number of bytes written so far; returning true cancels the download.
         */
        boolean onProgress(long progressBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection and checks its response. The connection is never null: a failure or
     * a response outside 2xx throws an IOException whose message tells why.
     *
     * @param accept  the Accept header, or null for none
     * @param headers further request headers, or null
     */
    public static HttpURLConnection openConnection(String url, String accept,
                                                   Map<String, String> headers,
                                                   int connectTimeout, int readTimeout)
            throws IOException {
        URL location = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try {
                connection.connect();
                int code = connection.getResponseCode();
                String redirect = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && redirect != null && redirects < MAX_REDIRECTS) {
                    location = new URL(location, redirect);
                    connection.disconnect();
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                            + ": " + location);
                }
                return connection;
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }
    }

    /**
     * Tells whether the response's content type, without parameters such as charset, is one of
     * the given types (ignoring case).
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int parameters = contentType.indexOf(';');
        if (parameters >= 0) {
            contentType = contentType.substring(0, parameters);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to the file, creating its folder, and reports the progress after
     * each buffer. On a cancel or an error the partial file is deleted, so that no incomplete file
     * is later taken for a finished download; a cancel returns normally, an error throws. The
     * connection is disconnected in every case.
     */
    public static void downloadToFile(HttpURLConnection connection, File file,
                                      DownloadListener listener) throws IOException {
        boolean started = false;
        boolean complete = false;
        try {
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                started = true;
                try {
                    long progress = 0;
                    boolean end = false;
                    while (!end) {
                        int filled = 0;
                        while (filled < buffer.length) {
                            int read = in.read(buffer, filled, buffer.length - filled);
                            if (read < 0) {
                                end = true;
                                break;
                            }
                            filled += read;
                        }
                        if (filled > 0) {
                            out.write(buffer, 0, filled);
                            progress += filled;
                            if (listener.onProgress(progress)) {
                                return;
                            }
                        }
                    }
                    complete = true;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            if (started && !complete) {
                file.delete();
            }
        }
    }
}
