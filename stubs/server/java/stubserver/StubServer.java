package stubserver;

// Stand-in for the app's server (not rebuilt: no such server can be had here). It listens on
// 127.0.0.1, takes the app's gzipped XML messages (POST, content type tpp/compressed), answers
// each from its own data (Store) and changes that data; replies are gzipped with an explicit
// Content-Length. Start it by hand with: main [port] [seed file] (defaults 8080 and
// stubs/server/seed.xml); it prints the port it is bound to.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer
{
    /** Answers one message. */
    interface Handler
    {
        Xml handle(Call call) throws Exception;
    }

    /** Thrown when a message needs a logged-on user and none can be found: answered with Error 214. */
    static final class NotLoggedOn extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        NotLoggedOn()
        {
            super("No session");
        }
    }

    /**
     * What the server answers before login (version check and the update's download, login, forgotten username, password reset,
     * sign-up, a log sent from the login screen); every other message needs the session its login issued.
     */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("CheckVersion", "SoftwareUpdateApkRequest", "CheckServerTime", "AuthenticateUser",
            "OpenIdLogon", "SendLog", "RequestUsernameEmail", "PasswdResetRequest", "PasswdResetConfirmCode", "PasswdReset",
            "VerifyEmail", "CheckVerificationCode", "CheckUsername", "VerifySignupCode", "PatientSignUp"));

    private final Store store;
    private final Map<String, Handler> handlers = new HashMap<>();
    /** The names of the messages answered, in order (for tests). */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private ExecutorService executor;

    public StubServer(Path seedFile) throws Exception
    {
        store = Store.load(seedFile);
        Session.register(this);
        Records.register(this);
        Appointments.register(this);
        Medication.register(this);
        Account.register(this);
    }

    void on(String tag, Handler handler)
    {
        handlers.put(tag, handler);
    }

    /** Binds to 127.0.0.1 on the port (0 = a free one) and returns the port bound. */
    public int start(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        return getPort();
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    /** The patient's record as the stand-in keeps it, as XML text, or null (for tests). */
    public String record(String patientId)
    {
        synchronized (store)
        {
            Xml patient = store.patient(patientId);
            return patient == null ? null : patient.toString();
        }
    }

    /** The records of one kind the stand-in keeps (Task = the message conversations), as XML text (for tests). */
    public String records(String kind)
    {
        synchronized (store)
        {
            return store.entity(kind).values().toString();
        }
    }

    /** The names of the messages the stand-in has answered, in order (for tests). */
    public List<String> received()
    {
        return new ArrayList<>(received);
    }

    public void stop()
    {
        http.stop(0);
        executor.shutdownNow();
    }

    private void exchange(HttpExchange ex) throws IOException
    {
        try
        {
            if (!"POST".equals(ex.getRequestMethod()))
            {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            if (body.length == 0)
            {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            byte[] reply = answer(Xml.parse(body), ex.getRequestHeaders().getFirst("DeviceID"));
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped))
            {
                gz.write(reply);
            }
            ex.getResponseHeaders().set("Content-Type", "tpp/compressed");
            ex.getResponseHeaders().set("cm", "1");
            ex.sendResponseHeaders(200, zipped.size());
            try (OutputStream out = ex.getResponseBody())
            {
                zipped.writeTo(out);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
        finally
        {
            ex.close();
        }
    }

    /**
     * Answers one message. A message sent again with the same DeviceID and ApiMessageId gets the
     * reply it got the first time and changes nothing.
     */
    byte[] answer(Xml request, String deviceHeader) throws Exception
    {
        synchronized (store)
        {
            String device = request.attr("DeviceID", deviceHeader);
            String apiMessageId = request.attr("ApiMessageId");
            String replayKey = device + "#" + apiMessageId;
            if (apiMessageId != null && store.sentReplies.containsKey(replayKey))
                return store.sentReplies.get(replayKey);
            Xml reply;
            boolean served = true;
            try
            {
                reply = dispatch(new Call(store, request, device));
            }
            catch (NotLoggedOn e)
            {
                // Not served: the message is sent again after the app logs on again, and served then.
                reply = error(214, "Your session has ended. Please log on again.");
                served = false;
            }
            // Every reply carries the server's clock, which the app sets its dates by.
            reply.set("ServerDate", Xml.date(LocalDateTime.now()));
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            if (served && apiMessageId != null && device != null)
            {
                store.sentReplies.put(replayKey, bytes);
                store.lastApiMessageId.merge(device, Long.parseLong(apiMessageId), Math::max);
            }
            return bytes;
        }
    }

    private Xml dispatch(Call call) throws Exception
    {
        String tag = call.req.name;
        received.add(tag);
        Handler handler = handlers.get(tag);
        if (handler == null && (tag.startsWith("List") || tag.startsWith("Get") || tag.equals("AppointmentList")
                || tag.equals("HomeVisitList") || tag.equals("FlashMessages")))
            handler = Records::listOrGet;
        if (handler == null)
            return error(213, "The message " + tag + " is not supported by this server.");
        if (!OPEN.contains(tag))
            call.user();
        return handler.handle(call);
    }

    /** An error reply the app handles; 213 is "function not permitted" (status 6, stays online). */
    static Xml error(int code, String message)
    {
        return new Xml("Error").set("Code", code).set("Message", message);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.xml");
        StubServer server = new StubServer(seed);
        System.out.println("Stub server listening on http://127.0.0.1:" + server.start(port) + "/Clinical/Api");
    }
}
