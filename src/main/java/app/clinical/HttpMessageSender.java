/*
 * Sends XML request messages to the server by HTTP POST and turns the reply into an XmlTag.
 * buildRequest serializes the request either as an externalized byte stream or as formatted XML
 * text, gzips it, and posts it to the base URL with the provider's headers. It then reads exactly
 * Content-Length bytes back. Compressed replies are decoded by gunzip or raw inflate according to
 * the "cm" header, and the reply's "externalized" header decides whether the bytes are parsed as a
 * tag stream or as XML text. Any exception gives a null result; isReady only checks that a
 * connection and its output stream can be opened.
 */
package app.clinical;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.net.ssl.HttpsURLConnection;

public final class HttpMessageSender extends TimeoutConfig {


    /**
     * Copies each entry as a request property; because this runs after the fixed properties are
     * set, a provider header with the same key replaces them.
     */
    private void applyHeaders(HashMap<String, String> headers, HttpURLConnection conn) {
        for (String key : headers.keySet()) {
            conn.setRequestProperty(key, headers.get(key));
        }
    }


    // Gzips data before it is uploaded to the server.
    public static byte[] gzip(byte[] uncompressedData) throws IOException {
        // finish writes the gzip trailer into bos before its bytes are taken; the finally block
        // closes the stream even when the write throws.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;

        try {
            gzip = new GZIPOutputStream(bos);
            gzip.write(uncompressedData);
            gzip.finish();
        } finally {
            if (gzip != null) {
                gzip.close();
            }
        }

        return bos.toByteArray();
    }


    private HttpURLConnection openConnection() throws IOException {
        // Every connection targets the single base URL from AppState, so the message type is
        // carried only in the body and headers.
        HttpURLConnection urlConn = (HttpURLConnection) (new URL(AppState.getBaseUrl())).openConnection();

        // For a secure base URL, the connection is cast to HttpsURLConnection and given the socket
        // factory from TimeoutConfig.
        if (AppState.isUrlSecure()) {
            ((HttpsURLConnection) urlConn).setSSLSocketFactory(TimeoutConfig.getDefaultConfig());
        }


        urlConn.setConnectTimeout(getConnectTimeout());
        urlConn.setReadTimeout(getReadTimeout());
        // Output is enabled here so that both buildRequest and isReady can open an output stream
        // on the connection.
        urlConn.setDoOutput(true);

        return urlConn;
    }

    // We unpick compressed byte arrays here. The compression mode is indicated by the "cm" header
    // (0: none, 1: gzip, 2: raw deflate).
    public static byte[] decodeBody(byte[] responseData, HttpURLConnection urlConn) throws Throwable {
        // A missing or unparsable "cm" header defaults to 1, so an untagged compressed reply is
        // treated as gzip.
        int compressionMode = urlConn.getHeaderFieldInt("cm", 1);
        if (compressionMode == 0) {
            return responseData;
        } else if (compressionMode == 1) {
            return gunzip(responseData);
        } else if (compressionMode == 2) {

            // The "size" header gives the uncompressed length; when it is absent the value is -1,
            // which makes inflate estimate the buffer size.
            int originalSize = urlConn.getHeaderFieldInt("size", -1);
            return inflate(responseData, originalSize);
        } else {
            // Unknown compression mode
            Logger.logWarning("Unexpected compressionMode: [" + compressionMode + "]");
            // An empty array reaches buildRequest as the body; unless the reply is marked
            // externalized, it is then treated as blank and the result is null.
            return new byte[0];
        }
    }

    private static byte[] gunzip(byte[] toDecompress) throws IOException {
        // Reads in 8 KB chunks until read returns -1 and appends to a growable buffer, so gzip
        // needs no size header.
        byte[] buff = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        ByteArrayInputStream in = new ByteArrayInputStream(toDecompress);
        GZIPInputStream gunzip = null;

        try {
            gunzip = new GZIPInputStream(in);
            int numRead = gunzip.read(buff);
            while (numRead > -1) {
                out.write(buff, 0, numRead);
                numRead = gunzip.read(buff);
            }
        } finally {
            // Closing the gzip stream also closes the byte array stream beneath it.
            IoUtils.closeQuietly(gunzip);
        }

        return out.toByteArray();
    }

    private static byte[] inflate(byte[] toDecompress, int originalSize) throws DataFormatException {
        byte[] decompressed;
        // -1 is the value decodeBody passes on when no size header arrived.
        if (originalSize == -1) {
            Logger.logWarning("Trying to decompress bytes but I don't know the original length. " +
                    "Will guess, but this could be slow");

            // This will slow things down - allocate a buffer we think it might fit into
            // It's probably too big but better to allocate too much one time than allocate a
            // load too little one time and then a load too much a couple of times
            originalSize = toDecompress.length * 2;
        }

        // With an estimated size this is twice the compressed length, e.g. 500 compressed bytes
        // give a 1000-byte first buffer.
        decompressed = new byte[originalSize];

        // true selects raw deflate with no zlib header or checksum, which is what compression mode
        // 2 delivers.
        Inflater decompresser = new Inflater(true);
        try {
            decompresser.setInput(toDecompress);
            // A single inflate call fills as much of the buffer as it can; the checks below look
            // at what that call left behind.
            int resultLength = decompresser.inflate(decompressed);
            int remaining = decompresser.getRemaining();
            // A null return becomes the body in buildRequest, where parsing it throws and the
            // catch yields a null reply.
            if (resultLength == 0) {
                Logger.logWarning("Inflater needs more information to decompress. NeedsInputs: " +
                        decompresser.needsInput() + ". NeedsDictionary: " + decompresser.needsDictionary());
                return null;
            } else if (remaining > 0) {
                // Buffer was too small!
                // Double the buffer size and try again
                Logger.logWarning("Decompressing bytes but didn't have a big enough buffer. " +
                        "Doubling the buffer size and trying again. Original length: " + originalSize + ". " +
                        "Remaining: " + remaining);
                // Unconsumed input means the output buffer filled up; each retry starts again from
                // the full input with its own Inflater, e.g. a 1000-byte attempt is followed by a
                // 2000-byte one.
                return inflate(toDecompress, originalSize * 2);
            } else if (resultLength != decompressed.length) {
                // Buffer has spare space!
                // This is not desirable
                Logger.logWarning("Decompressed bytes but have unexpected length. " +
                        "Size: " + resultLength + ". Original length: " + originalSize + ".");
                // Trims to the bytes actually produced, e.g. a 1000-byte buffer holding 640 bytes
                // returns a 640-byte array.
                return Arrays.copyOfRange(decompressed, 0, resultLength);
            } else {
                return decompressed;
            }
        } finally {
            // end releases the Inflater on every path, including the null return and the recursive
            // retry.
            decompresser.end();
        }
    }

    /**
     * Sends the request message to the server and reads its reply.
     *
     * @param reqParams used to marshal the parameters for the post
     * @return the server's response message, or null on failure
     */
    @Override
    public XmlTag buildRequest(RequestParamsProvider reqParams) {
        // Declared before the try so the finally block can close the streams and disconnect
        // whatever was opened.
        XmlTag replyTag = null;
        BufferedOutputStream out = null;
        BufferedInputStream input = null;
        HttpURLConnection urlConn = null;

        try {
            // A null tag skips the network entirely and returns null.
            XmlTag tag = reqParams.getParams();
            if (tag != null) {
                // Externalized XML messages don't indicate that in their names, so we have a lookup here
                String requestTagName = tag.getName();
                boolean externalized = AppState.isExternalizedXmlEnabled();
                // The externalized encoding is used only when it is enabled and the tag name is
                // not an update message type; otherwise the plain XML branch below runs.
                if (externalized && !UpdateMessageTypes.isUpdateMessageType(requestTagName)) {
                    // External(ized)
                    HashMap<String, String> headers = reqParams.buildHeaders();
                    byte[] externalBytes = null;
                    try {
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        tag.writeToStream(bout);
                        externalBytes = bout.toByteArray();
                        // The marker is added only after serialization succeeds; on an IOException
                        // externalBytes stays null and the body falls back to formatted XML text
                        // without the marker.
                        headers.put("externalized", "1");

                    } catch (IOException e) {
                        Logger.logError(e);
                    }

                    byte[] compressDat = gzip(externalBytes != null ? externalBytes :
                            ApiClient.formatXml(tag).getBytes("UTF-8"));

                    urlConn = openConnection();

                    urlConn.setDoInput(true);
                    urlConn.setRequestMethod("POST");
                    // A redirect reply is not followed, no cache is used and no user prompt can
                    // appear, so the reply read below comes straight from the base URL.
                    urlConn.setInstanceFollowRedirects(false);
                    urlConn.setAllowUserInteraction(false);
                    urlConn.setUseCaches(false);
                    // Marks the request body as gzip-compressed; headers applied afterwards can
                    // still override these properties.
                    urlConn.setRequestProperty("content-type", "tpp/compressed");
                    urlConn.setRequestProperty("Content-Length", "" + compressDat.length);
                    applyHeaders(headers, urlConn);
                    urlConn.connect();

                    // Write to the server:
                    out = new BufferedOutputStream(urlConn.getOutputStream());
                    out.write(compressDat);
                    out.flush();

                    // Called after the body is written and before the reply is awaited; it is
                    // skipped if any earlier step throws.
                    reqParams.release();

                    InputStream inputStream = urlConn.getInputStream();
                    // Only a content type of exactly "tpp/compressed" sends the body through
                    // decodeBody; any other type is used as raw bytes.
                    boolean isCompressed = "tpp/compressed".equals(urlConn.getContentType());

                    String uid = urlConn.getHeaderField("UID");
                    if (!StringUtils.isEmpty(uid)) {
                        // A non-empty UID header is stored in the key store on each reply that
                        // carries it, before the body is read.
                        AppState.getKeyStore().setUid(uid);
                    }

                    input = new BufferedInputStream(inputStream);
                    DataInputStream dataInput = new DataInputStream(input);

                    // The buffer is sized from Content-Length, and readFully blocks until it is
                    // full; a stream that ends early raises EOFException, which the IOException
                    // handler catches.
                    byte[] bytes = new byte[urlConn.getContentLength()];
                    dataInput.readFully(bytes);

                    if (isCompressed) {
                        bytes = decodeBody(bytes, urlConn);
                    }

                    // The reply header, not the request branch, decides how the bytes are parsed;
                    // the header may be absent, in which case the text path runs.
                    if (StringUtils.safeEquals(urlConn.getHeaderField("externalized"), "1")) {
                        // Although server promises to return externalized content, it might not always (if errors occur)
                        replyTag = XmlTag.readTag(new ByteArrayInputStream(bytes));

                    } else {
                        // For externalized messages errors may be returned as ordinary XML (not compressed), so we need this path here too
                        String returnedXml = new String(bytes, "UTF-8");

                        if (StringUtils.isBlank(returnedXml)) {
                            // Shouldn't ever happen, but scenarios can exist where we erroneously send blank responses
                            // We're dealing with a network problem here anyway, so just return null and treat like a network problem
                            AppLogger.logInfo("Got a blank response from the server - treating it as a network problem");

                        } else {
                            replyTag = XmlTag.lookupByName(returnedXml);
                        }
                    }
                } else {
                    // Ordinary Unexternalized XML
                    String msg = ApiClient.formatXml(tag);

                    // Unlike the externalized branch, this body is always formatted XML text, and
                    // no "externalized" header is added to the request.
                    byte[] compressDat = gzip(msg.getBytes("UTF-8"));

                    urlConn = openConnection();

                    urlConn.setDoInput(true);
                    urlConn.setRequestMethod("POST");
                    urlConn.setInstanceFollowRedirects(false);
                    urlConn.setAllowUserInteraction(false);
                    urlConn.setUseCaches(false);
                    urlConn.setRequestProperty("content-type", "tpp/compressed");
                    urlConn.setRequestProperty("Content-Length", "" + compressDat.length);
                    // Headers are built fresh for this branch and applied after the fixed
                    // properties.
                    applyHeaders(reqParams.buildHeaders(), urlConn);
                    urlConn.connect();

                    // Write to the server.
                    out = new BufferedOutputStream(urlConn.getOutputStream());
                    out.write(compressDat);
                    out.flush();

                    reqParams.release();
                    InputStream inputStream = urlConn.getInputStream();
                    boolean isCompressed = "tpp/compressed".equals(urlConn.getContentType());

                    String uid = urlConn.getHeaderField("UID");
                    if (!StringUtils.isEmpty(uid)) {
                        AppState.getKeyStore().setUid(uid);
                    }

                    input = new BufferedInputStream(inputStream);
                    DataInputStream dataInput = new DataInputStream(input);

                    byte[] bytes = new byte[urlConn.getContentLength()];
                    dataInput.readFully(bytes);
                    if (isCompressed) {
                        bytes = decodeBody(bytes, urlConn);
                    }
                    // A plain request can still get an externalized reply, so the same header
                    // check applies here.
                    if (StringUtils.safeEquals(urlConn.getHeaderField("externalized"), "1")) {
                        replyTag = XmlTag.readTag(new ByteArrayInputStream(bytes));
                    } else {
                        String reply = new String(bytes, "UTF-8");
                        if (StringUtils.isBlank(reply)) {
                            // Shouldn't ever happen, but scenarios can exist where we erroneously send blank responses
                            // We're dealing with a network problem here anyway, so just return null and treat like a network problem
                            AppLogger.logInfo("Got a blank response from the server - treating it as a network problem");

                        } else {
                            replyTag = XmlTag.lookupByName(reply);
                        }
                    }
                }
            }

        } catch (IOException io) {
            // An IO failure logs only its message, while any other throwable is logged with its
            // trace; in both cases replyTag stays null.
            AppLogger.logInfo("Failed to send message : " + io.toString());
        } catch (Throwable e) {
            AppLogger.logInfo("Failed to send message");
            AppLogger.logThrowable(e);
        } finally {
            // The streams are closed quietly and the connection is disconnected on every path,
            // including success.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(input);
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return replyTag;
    }

    @Override
    public boolean isReady() {
        // True only when opening the connection, connecting and getting the output stream all
        // succeed; nothing is written and no reply is read. An IOException returns false without
        // logging.
        boolean isReady = false;

        BufferedOutputStream out = null;
        HttpURLConnection urlConn = null;
        try {
            urlConn = openConnection();
            urlConn.connect();

            out = new BufferedOutputStream(urlConn.getOutputStream());

            isReady = true;

        } catch (IOException e) {
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        } finally {
            IoUtils.closeQuietly(out);
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return isReady;
    }
}
