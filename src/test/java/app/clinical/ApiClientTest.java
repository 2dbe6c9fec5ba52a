/*
 * Runs ApiClient against a local HTTP server, so each test sees exactly what the client sent and
 * controls what comes back. The server handler records the Tag header and the gunzipped request
 * body, then answers 200 with the XML last stored in reply. Before each test, system properties
 * point the app at the server and the static services are wired as the Application does;
 * afterwards the server stops and the properties are cleared. send sets the reply and sends a
 * CheckVersionMessage, so each assertion follows one round trip.
 */
package app.clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import px.mw.android.messaging.PxNetworkStatusAndroid;
import px.mw.android.screen.util.PxErrorDialogService;
import px.mw.android.pat.AppSession;
import px.mw.android.util.MainThreadRunner;

/**
 * A message goes to the server as the app builds it, and ApiClient applies the reply rules: a
 * reply marks the client online and is read; Error 214 asks for a new logon; an unknown error
 * code takes the client offline; a reply the handler does not expect is invalid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientTest {

    private HttpServer server;
    /**
     * volatile because the server's handler thread writes these fields and the test thread reads
     * them.
     */
    private volatile String reply;
    private volatile String sentTag;
    private volatile String sentBody;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; getAddress reads the chosen one back for the
        // URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            sentTag = exchange.getRequestHeaders().getFirst("Tag");
            try (InputStream in = exchange.getRequestBody()) {
                byte[] body = in.readAllBytes();
                // The request body is expected to be gzip-compressed; an empty body leaves
                // sentBody unchanged.
                if (body.length > 0) {
                    sentBody = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The length is the byte count of the UTF-8 encoding, which can differ from the
            // string's character count.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // These select a bespoke environment at this server's address. stop clears them so that
        // later tests are not sent to a closed server.
        System.setProperty("app.environment", "bespoke");
        System.setProperty("app.bespokeUrl", "http://127.0.0.1:" + server.getAddress().getPort());

        // The wiring the Application does at start.
        AppSession.wireApplication();
        ThreadUtils.setUiThreadChecker(new MainThreadRunner());
        DatabaseService.setInstance(new EncryptedDatabaseStore());
        FactoryHolder.setFactory(new EscalationScreenFactory());
        FactoryProvider.setFactory(new CalculatorFactoryProvider());
        ApiClient.setReplyHandler(new PxNetworkStatusAndroid());
        Dialogs.setDialogService(new PxErrorDialogService());
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("app.environment");
        System.clearProperty("app.bespokeUrl");
    }

    private ServerResponse send(String replyXml) {
        reply = replyXml;
        return ApiClient.send(new CheckVersionMessage());
    }

    @Test
    public void versionCheckIsSentAndItsReplyRead() {
        ServerResponse response = send("<VersionChecked allowEmailVerification=\"1\"/>");

        assertEquals("CheckVersion", sentTag);
        XmlTag sent = new CodeConverter().decode(sentBody);
        assertEquals("CheckVersion", sent.getName());
        assertEquals("9", sent.getAttributeValue("api-version"));

        // Status 0 marks a reply that was read; the other test expects 3, 5 and 1 for its cases.
        assertEquals(0, response.getStatus());
        assertTrue(response.getPayload() instanceof VersionCheckedReply);
        assertTrue(VersionCheckedReply.isInitialised());
        assertTrue(AppState.getKeyStore().isOnline());
    }

    @Test
    public void errorAndUnexpectedRepliesAreSortedByTheirRule() {
        // The order matters: the online check after error 214 is made before the unknown code 999
        // takes the client offline. The 101 reply in between is not a version-check reply, so it
        // gives status 5.
        assertEquals(3, send("<Error Code=\"214\" Message=\"Session expired\"/>").getStatus());
        assertTrue(AppState.getKeyStore().isOnline());

        assertEquals(5, send("<AuthenticateUserReply Status=\"101\"/>").getStatus());

        assertEquals(1, send("<Error Code=\"999\" Message=\"Unknown\"/>").getStatus());
        assertFalse(AppState.getKeyStore().isOnline());
    }
}
