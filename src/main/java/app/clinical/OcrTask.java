/*
 * Runs OCR on an image in three steps. It uploads the image bytes to an OSS bucket, asks an OCR
 * service to scan a signed link to that upload, and deletes the upload afterwards. getKind drives
 * the steps: uploadToOss returns a signed GET URL valid for 30 seconds, and performOcr posts it
 * and flattens the returned text. Every request is signed by buildSignature, which builds a string
 * and passes it to the subclass's hmacSign. The nonce, object key and uploaded flag are per-call
 * fields shared by these methods, so overlapping calls on one instance overwrite each other's
 * values.
 */
package app.clinical;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class OcrTask extends BinaryPayload {
    /**
     * Lower-case extensions accepted by isValid; it compares getExtension's result exactly as
     * returned.
     */
    private static final ExtendedHashSet<String> ALLOWED_EXTENSIONS = ExtendedHashSet.of(new String[]{"png", "jpg", "jpeg", "bmp", "gif", "webp"});
    /**
     * An English-language GMT date used for the Date header of uploads, deletes and OCR posts.
     */
    private static final SimpleDateFormat DATE_FORMAT = createDateFormat();
    /**
     * Renewed on each getKind call. It is sent as x-acs-signature-nonce on the OCR request and
     * passed to buildObjectKey.
     */
    private String nonce = null;
    private String ossObjectKey = null;
    /**
     * Set only after a successful PUT; getKind's finally block reads it to decide whether there is
     * an object to delete.
     */
    private boolean uploaded = false;
    private int imageType = -1;
    private String ocrHost = null;
    private String ossHost = null;
    private String ossBucket = null;
    private String accessKeyId = null;

    public OcrTask(int imageType, String ocrHost, String ossHost, String ossBucket, String accessKeyId) {
        this.imageType = imageType;
        this.ocrHost = ocrHost;
        this.ossHost = ossHost;
        this.ossBucket = ossBucket;
        this.accessKeyId = accessKeyId;
    }

    /**
     * Appends the header's value and a newline, prefixed by "name:" when includeName is set. An
     * absent header adds nothing, not even the newline, but an empty string still adds the
     * newline.
     */
    private void appendHeader(StringBuilder builder, MultiValueMap<String, String> headers, String name, boolean includeName) {
        String value = headers.get(name);
        if (value != null) {
            if (includeName) {
                builder.append(name);
                builder.append(":");
            }
            builder.append(value);
            builder.append("\n");
        }
    }

    /**
     * Builds {"scenes":["ocr"],"tasks":[{"dataId":…,"url":…}]} holding a single task.
     */
    private JsonObject buildOcrBody(String dataId, String url) {
        JsonObject body = new JsonObject();
        body.putArray("scenes", JsonArray.of("ocr"));
        JsonObject task = new JsonObject();
        task.putString("dataId", dataId);
        task.putString("url", url);
        JsonArray tasks = new JsonArray<JsonObject>();
        tasks.add(task);
        body.putArray("tasks", tasks);
        return body;
    }

    /**
     * Deletes the uploaded object with a signed DELETE and an empty body. Any failure is only
     * logged, and status 200 or 204 counts as success. responseCode stays -1 when no connection
     * was opened, either because the signature was null or because the call threw.
     */
    private void deleteFromOss() {
        int responseCode = -1;
        try {
            byte[] emptyBody = new byte[0];
            MultiValueMap<String, String> headers = buildOssHeaders(emptyBody);
            HttpURLConnection conn = openSignedConnection("OSS", "DELETE", ossHost, "/" + ossObjectKey, headers, emptyBody);
            if (conn != null) {
                try {
                    responseCode = conn.getResponseCode();
                } finally {
                    conn.disconnect();
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logError(e);
            } finally {
                Logger.log("Failed to delete image " + ossObjectKey + " from OSS server. Response code: " + responseCode);
            }
            return;
        }
        if (responseCode == 200 || responseCode == 204) {
            Logger.log("Successfully deleted image from OSS server. Response code: " + responseCode);
        } else {
            Logger.log("Failed to delete image " + ossObjectKey + " from OSS server. Response code: " + responseCode);
        }
    }

    /**
     * The string to sign is built in this order: the method; then the values of Accept,
     * Content-MD5, Content-Type and Date, each on its own line when present; then each header
     * whose key starts with x-, written as name:value; then /bucket for OSS; then the path. For
     * example, a DELETE with MD5 m and date d gives "DELETE\nm\napplication/json\nd\n/bucket/key".
     * Content-Length is left out.
     */
    private String buildSignature(String provider, String method, MultiValueMap<String, String> headers, String resourcePath) throws Throwable {
        StringBuilder sb = StringUtils.newBuilder();
        sb.append(method);
        sb.append("\n");
        appendHeader(sb, headers, "Accept", false);
        appendHeader(sb, headers, "Content-MD5", false);
        appendHeader(sb, headers, "Content-Type", false);
        appendHeader(sb, headers, "Date", false);
        SmartList<String> localKeys = headers.keyList();
        // Sorting makes the order of the x- headers independent of insertion order; only keys with
        // a lower-case "x-" prefix pass the startsWith test.
        localKeys.sortCaseInsensitive();
        for (int i = 0; i < localKeys.size(); i++) {
            String key = localKeys.get(i);
            if (key.startsWith("x-")) {
                appendHeader(sb, headers, key, true);
            }
        }
        if (provider.equals("OSS")) {
            sb.append("/");
            sb.append(ossBucket);
        }
        sb.append(resourcePath);
        String stringToSign = StringUtils.toStringAndWipe(sb);
        return hmacSign(stringToSign);
    }

    /**
     * The URL expires 30 seconds after now, in Unix seconds, and the same value is used as the
     * Date. For example, now=1000000 ms gives Expires=1030. Content-MD5 and Content-Type are empty
     * on purpose, so the string to sign is "GET\n\n\n1030\n/bucket/fileId".
     */
    private String getSignedUrl(String fileId) throws Throwable {
        long expires = System.currentTimeMillis() / 1000L + 30L;
        MultiValueMap<String, String> headers = new MultiValueMap<>();
        headers.put("Date", String.valueOf(expires));
        headers.put("Content-MD5", "");
        headers.put("Content-Type", "");
        String resourcePath = "/" + fileId;
        String signature = buildSignature("OSS", "GET", headers, resourcePath);
        if (signature == null) {
            return null;
        }
        // The signature is URL-encoded as UTF-8 so that it can sit in the query string.
        return StringUtils.concat(ossHost, resourcePath, "?OSSAccessKeyId=", accessKeyId, "&Expires=", String.valueOf(expires), "&Signature=", URLEncoder.encode(signature, "UTF-8"));
    }

    /**
     * Builds the headers shared by every signed request: a JSON content type, the Base64 MD5 of
     * these exact bytes, their length and the current GMT date. The MD5 and date go into the
     * string to sign.
     */
    private MultiValueMap<String, String> buildOssHeaders(byte[] data) throws Throwable {
        String date = DATE_FORMAT.format(new Date());
        String contentMd5 = md5Base64(data);
        String contentLength = String.valueOf(data.length);
        MultiValueMap<String, String> headers = new MultiValueMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Content-MD5", contentMd5);
        headers.put("Content-Length", contentLength);
        headers.put("Date", date);
        return headers;
    }

    private static SimpleDateFormat createDateFormat() {
        // HTTP dates need English day and month names whatever the device locale
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }

    /**
     * Also called with an empty array for the DELETE request; MD5 still gives a digest for zero
     * bytes.
     */
    private String md5Base64(byte[] data) throws Throwable {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(data);
        return Base64Utils.encode(digest);
    }

    /**
     * Walks data[].results[].ocrData[] and joins every OCR string, turning each comma into CRLF
     * and adding a CRLF after each string. For example, ocrData ["a,b","c"] gives
     * "a\r\nb\r\nc\r\n", and a response with no data array gives an empty string.
     */
    private String parseOcrResults(String responseBody) throws OperationException {
        StringBuilder sb = StringUtils.newBuilder();
        JsonObject root = JsonObject.parseString(responseBody);
        ArrayList dataArray = root.getArrayOrEmpty("data");
        for (int i = 0; i < SmartList.sizeOf(dataArray); i++) {
            JsonObject taskObj = (JsonObject) dataArray.get(i);
            ArrayList resultsArray = taskObj.getArrayOrEmpty("results");
            for (int j = 0; j < SmartList.sizeOf(resultsArray); j++) {
                JsonObject resultObj = (JsonObject) resultsArray.get(j);
                ArrayList ocrArray = resultObj.getArrayOrEmpty("ocrData");
                for (int k = 0; k < ocrArray.size(); k++) {
                    // A non-string element throws ClassCastException, which getKind catches as a
                    // Throwable and turns into null.
                    String ocrText = (String) ocrArray.get(k);
                    ocrText = ocrText.replaceAll(",", "\r\n");
                    sb.append(ocrText);
                    sb.append("\r\n");
                }
            }
        }
        return StringUtils.toStringAndWipe(sb);
    }

    /**
     * Posts a JSON scan task for the signed link to the OCR host and returns the parsed text, or
     * null when the request fails. The x-acs headers are added after buildOssHeaders so that they
     * join the string to sign; the nonce is the one set by the current getKind call.
     */
    private String performOcr(String fileId) throws Throwable {
        Logger.log("About to perform OCR on image");
        String dataId = UniqueIds.newUuid().toString();
        byte[] body = buildOcrBody(dataId, fileId).toFormattedString(false).getBytes("UTF-8");
        MultiValueMap<String, String> headers = buildOssHeaders(body);
        headers.put("Accept", "application/json");
        headers.put("x-acs-version", "2018-05-09");
        headers.put("x-acs-signature-nonce", nonce);
        headers.put("x-acs-signature-version", "1.0");
        headers.put("x-acs-signature-method", "HMAC-SHA1");
        String responseBody = sendRequestForBody("acs", "POST", ocrHost, "/green/image/scan", headers, body);
        if (responseBody != null) {
            Logger.log("Successfully performed OCR on image");
            return parseOcrResults(responseBody);
        } else {
            Logger.log("Failed to perform OCR on image");
            return null;
        }
    }

    /**
     * Signs first and only then adds the Authorization header as "provider accessKeyId:signature",
     * so that header is never part of its own signature. Returns null without opening a connection
     * when buildSignature gives null.
     */
    private HttpURLConnection openSignedConnection(String provider, String method, String host, String path, MultiValueMap<String, String> headers, byte[] body) throws Throwable {
        String signature = buildSignature(provider, method, headers, path);
        if (signature == null) {
            return null;
        }
        headers.put("Authorization", StringUtils.concat(provider, " ", accessKeyId, ":", signature));
        return HttpHelper.openRequest(method, host + path, body, headers);
    }

    /**
     * Returns the response text only for status 200; any other status is logged with its body and
     * gives null.
     */
    private String sendRequestForBody(String provider, String method, String host, String path, MultiValueMap<String, String> headers, byte[] body) throws Throwable {
        HttpURLConnection conn = openSignedConnection(provider, method, host, path, headers, body);
        if (conn == null) {
            return null;
        }
        int responseCode = conn.getResponseCode();
        String responseText = HttpHelper.readResponse(conn, "UTF-8");
        if (responseCode == 200) {
            return responseText;
        } else {
            Logger.logWarning("Message failed. Response code " + responseCode + ". Response: " + responseText);
            return null;
        }
    }

    /**
     * PUTs the image bytes under ossObjectKey as a private Standard-class object that may not
     * overwrite an existing key, then returns a signed GET URL for it. uploaded is set before the
     * URL is signed, so a failure during signing still leads to the delete in getKind.
     */
    private String uploadToOss() throws Throwable {
        byte[] data = getData();
        MultiValueMap<String, String> headers = buildOssHeaders(data);
        headers.put("x-oss-forbid-overwrite", "true");
        headers.put("x-oss-storage-class", "Standard");
        headers.put("x-oss-object-acl", "private");
        String response = sendRequestForBody("OSS", "PUT", ossHost, "/" + ossObjectKey, headers, data);
        if (response != null) {
            uploaded = true;
            Logger.log("Successfully uploaded image to OSS server");
            return getSignedUrl(ossObjectKey);
        } else {
            Logger.log("Failed to upload image to OSS server");
            return null;
        }
    }

    /**
     * Accepts only imageType 1, data of at most 10485760 bytes (10 MiB) and an extension from
     * ALLOWED_EXTENSIONS; a 10485761-byte image is rejected.
     */
    @Override
    public boolean isValid() {
        if (imageType != 1) {
            return false;
        }
        if (getData().length > 10485760L) {
            return false;
        }
        String extension = getExtension();
        return ALLOWED_EXTENSIONS.contains(extension);
    }

    /**
     * Returns the OCR text, or null on any failure; IOExceptions are dropped without logging,
     * while other Throwables are logged. Each call starts with a new nonce and object key and
     * resets uploaded, so the finally block deletes only this call's upload.
     */
    @Override
    public String getKind() {
        nonce = UniqueIds.newUuid().toString();
        uploaded = false;
        String objectKey = buildObjectKey(nonce);
        ossObjectKey = objectKey;
        try {
            Logger.logAll("Performing OCR on image ", objectKey);
            String fileId = uploadToOss();
            if (fileId == null) {
                return null;
            }
            return performOcr(fileId);
        } catch (IOException e) {
            return null;
        } catch (Throwable e) {
            Logger.logError(e);
            return null;
        } finally {
            // The uploaded image is only needed while the OCR runs
            if (uploaded) {
                deleteFromOss();
            }
        }
    }

    /**
     * Subclasses turn the per-call nonce into the OSS object key.
     */
    protected abstract String buildObjectKey(String str);

    /**
     * Subclasses sign the assembled string; a null result skips the signed request or URL, and the
     * caller then returns null.
     */
    protected abstract String hmacSign(String str) throws Throwable;
}
