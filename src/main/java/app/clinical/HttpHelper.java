/*
 * Opens HttpURLConnection requests with fixed timeouts and the caller's headers, and writes a
 * request body only for PUT and POST. It then reads the whole response as a string. Callers call
 * openRequest first and then pass the connection to readResponse, which picks the normal or error
 * stream from the status code.
 */
package app.clinical;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public final class HttpHelper {

    /**
     * The connect timeout is 5 s and the read timeout 60 s. Output is enabled only for body
     * methods, and each header key is set once with the value headers.get returns.
     */
    private static HttpURLConnection openConnection(String urlString, String method, MultiValueMap<String, String> headers)
            throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(60000);

        connection.setDoOutput(isBodyMethod(method));
        connection.setDoInput(true);
        connection.setRequestMethod(method);
        connection.setAllowUserInteraction(false);

        ArrayList<String> keys = headers.keyList();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            connection.setRequestProperty(key, headers.get(key));
        }

        return connection;
    }


    public static String readResponse(HttpURLConnection conn, String charset) throws IOException {
        DataInputStream is = null;
        try {

            // Integer division by 100 maps, for example, 204 to 2 and 404 to 4.
            InputStream in;
            // Any status outside 2xx is read from the error stream.
            if (conn.getResponseCode() / 100 == 2) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }
            // A connection with no stream to read yields an empty string rather than null.
            if (in == null) {
                return "";
            }

            is = new DataInputStream(new BufferedInputStream(in));

            byte[] buffer = IoUtils.readStreamFully(in);
            return new String(buffer, charset);
        } finally {
            // Closing the wrapper also closes the stream it wraps, even when reading throws.
            IoUtils.closeQuietly(is);
        }
    }


    public static HttpURLConnection openRequest(String method, String urlString, byte[] content, MultiValueMap<String, String> headers) throws IOException {
        HttpURLConnection connection = openConnection(urlString, method, headers);
        // For PUT and POST the body is written and its stream closed before the connection is
        // returned.
        writeBody(method, content, connection);

        return connection;

    }


    private static boolean isBodyMethod(String method) {
        // The match is case-sensitive, so "post" does not count as a body method.
        if (method.equals("PUT") || method.equals("POST")) {
            return true;
        }

        return false;
    }


    private static void writeBody(String method, byte[] body, HttpURLConnection connection) throws IOException {
        // For PUT and POST the body must be non-null, because it is written as given.
        if (isBodyMethod(method)) {
            BufferedOutputStream os = null;
            try {

                os = new BufferedOutputStream(connection.getOutputStream());
                os.write(body);
                os.flush();
            } finally {
                IoUtils.closeQuietly(os);
            }
        }
    }
}
