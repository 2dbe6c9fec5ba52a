package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The server stand-in, over HTTP as the app talks to it: gzipped XML posted with content type
 * tpp/compressed, a gzipped reply with its Content-Length.
 */
public class StubServerTest
{
    private StubServer server;

    @Before
    public void start() throws Exception
    {
        server = new StubServer(Paths.get("stubs/server/seed.xml"));
        server.start(0);
    }

    @After
    public void stop()
    {
        server.stop();
    }

    private Xml post(String xml) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/Clinical/Api").openConnection();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped))
        {
            gz.write(("<?xml version='1.0' encoding='UTF-8' ?>" + xml).getBytes(StandardCharsets.UTF_8));
        }
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("content-type", "tpp/compressed");
        conn.setRequestProperty("DeviceID", "test-device");
        try (OutputStream out = conn.getOutputStream())
        {
            zipped.writeTo(out);
        }
        assertEquals(200, conn.getResponseCode());
        assertEquals("tpp/compressed", conn.getContentType());
        byte[] body = new byte[conn.getContentLength()];
        try (InputStream in = conn.getInputStream())
        {
            int read = 0;
            while (read < body.length)
                read += in.read(body, read, body.length - read);
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream gunzip = new GZIPInputStream(new java.io.ByteArrayInputStream(body)))
        {
            gunzip.transferTo(plain);
        }
        return Xml.parse(plain.toByteArray());
    }

    private Xml logon(String password) throws Exception
    {
        return post("<AuthenticateUser UserName=\"sam.taylor\" Password=\"" + Store.hash(password) + "\" PasswordPlain=\"" + password
                + "\" DeviceID=\"test-device\"/>");
    }

    @Test
    public void logonChecksThePassword() throws Exception
    {
        Xml ok = logon("Riverside2024!");
        assertEquals("AuthenticateUserReply", ok.name);
        assertEquals("101", ok.attr("Status"));
        Xml role = ok.child("Organisation").child("Role");
        assertEquals("A81001", role.attr("OrgId"));
        assertEquals("1001", role.children("PatientDetails").get(1).attr("PatientUniqueId"));

        assertEquals("102", logon("not-the-password").attr("Status"));
    }

    @Test
    public void bookingTakesTheSlot() throws Exception
    {
        String session = logon("Riverside2024!").attr("SessionId");
        String list = "<ListAppointments SessionId=\"" + session + "\" Id=\"A81001\" PatientUniqueId=\"1001\" DAppointments=\""
                + LocalDate.now().plusDays(1) + "\" CacheReferenceData=\"y\"/>";
        Xml sessionXml = post(list).child("Session");
        Xml slot = sessionXml.child("Slot");
        String book = "<BookAppointment SessionId=\"" + session + "\" Id=\"A81001\" patientId=\"1001\" RotaId=\""
                + sessionXml.attr("SessionId") + "\" SlotId=\"" + slot.attr("SlotId") + "\" ReasonForAppointment=\"Cough\"/>";

        Xml booked = post(book);
        assertEquals("-1", booked.attr("ErrorCode"));
        assertEquals(slot.attr("Start"), booked.child("Slot").attr("Start"));
        for (Xml free : post(list).child("Session").children("Slot"))
            assertFalse(free.attr("SlotId").equals(slot.attr("SlotId")));
        assertEquals("1115", post(book).attr("ErrorCode"));
    }

    @Test
    public void savedEntryComesBack() throws Exception
    {
        String session = logon("Riverside2024!").attr("SessionId");
        Xml saved = post("<SaveRefreshable SessionId=\"" + session + "\" ApiMessageId=\"7\"><Task UniqueId=\"UNSAVED_4\" SaveType=\"New\""
                + " PatientUniqueId=\"1001\" Description=\"Question about my inhaler\"><Update UniqueId=\"UNSAVED_5\">Can I have a spacer?"
                + "</Update></Task></SaveRefreshable>");
        assertEquals("y", saved.attr("SaveSuccessful"));
        String id = saved.child("Task").attr("UniqueId");
        assertEquals("UNSAVED_4", saved.child("Task").attr("OldUniqueId"));

        Xml listed = post("<ListTasks SessionId=\"" + session + "\"/>");
        // Tasks are listed with their DtModified, which the app compares with its copies.
        assertTrue(listed.children("Task").stream().anyMatch(t -> id.equals(t.attr("UniqueId"))));
        Xml got = post("<GetTasks SessionId=\"" + session + "\"><UniqueIdsList>" + id + "</UniqueIdsList></GetTasks>");
        assertEquals("101", got.attr("Status"));
        assertEquals("Can I have a spacer?", got.child("Task").child("Update").text);
    }

    @Test
    public void savedRecordEntryComesBackInTheRecord() throws Exception
    {
        String session = logon("Riverside2024!").attr("SessionId");
        Xml saved = post("<SavePatient SessionId=\"" + session + "\" PatientUniqueId=\"1001\"><Patient UniqueId=\"1001\" SaveType=\"Modified\">"
                + "<Event UniqueId=\"UNSAVED_9\" SaveType=\"New\" CarEpId=\"1101\"><CTV3 UniqueId=\"UNSAVED_10\" Code=\"246..\" Value=\"128\"/>"
                + "</Event></Patient></SavePatient>");
        assertEquals("101", saved.attr("StatusCode"));
        String eventId = null;
        for (Xml map : saved.child("AssignedIds").children("Map"))
            if (map.attr("LocalUid").equals("UNSAVED_9"))
                eventId = map.attr("ServerUid");
        assertNotNull(eventId);

        Xml record = post("<PatientRetrieve SessionId=\"" + session + "\" PatientId=\"1001\"/>").child("Patient");
        assertEquals("128", record.find(eventId).child("CTV3").attr("Value"));
    }

    @Test
    public void unknownMessageGetsAnErrorTheAppHandles() throws Exception
    {
        Xml reply = post("<SaveVehicleAssignment/>");
        assertEquals("Error", reply.name);
        assertEquals("213", reply.attr("Code"));
    }
}
