/*
 * Collects log lines and error reports in memory, echoes them to a pluggable sink or the console,
 * and sends them to the server. Each line goes through writeLogLine, which formats it and appends
 * it under sendLock to the newest DiagnosticReport chunk in logState. reportError builds a report
 * from the recent screen-flow lines, the throwable, the patient context and the sink's error dump,
 * queues it, and may call sendLogs, which hands the queued chunks to the sink. Separately,
 * sendDiagnostics writes encrypted payload files, which a timer started by startLogSender decrypts
 * and posts every ten seconds. setLogSink must run first, because many methods dereference logSink
 * without a null check.
 */
package app.clinical;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppLogger {

    /**
     * SimpleDateFormat is not thread-safe, so appendTimestamp and addRecentEntry both synchronize
     * on this instance before formatting.
     */
    private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Digits-only millisecond stamps make file names that sort in time order, which
     * sendPendingLogs relies on when it sorts the names.
     */
    private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    public static String LOG_EXTENSION = ".log";
    private static StackTraceLogger logSink = null;
    /**
     * Shared state: the queued chunk list, the initialised and busy flags, the send counter, the
     * per-template repeat counters and the error callback.
     */
    private static DownloadState logState = new DownloadState();
    /**
     * Guards the chunk list in logState. writeLine, queueErrorDetails and sendLogs take it, so
     * queueing and draining never interleave.
     */
    private static Object sendLock = new Object();
    /**
     * The timer task holds this while it sends pending files. It is public, so code elsewhere can
     * synchronize on the same monitor.
     */
    public static Object logLock = new Object();

    /**
     * Holds the screen-flow lines that head every error report; addRecentEntry caps it at 100, and
     * recentLinesLock guards it.
     */
    private static SmartList<String> recentLines = new SmartList<String>();
    private final static Object recentLinesLock = new Object();

    public static String getLogDirectory() {
        return logSink.formatMessage(AppState.getUsernameHash());
    }

    /**
     * A non-empty user name selects the key from AppState; a null or empty name selects the fixed
     * built-in key. Writers and readers both go through here, so a file is decrypted with the same
     * key it was encrypted with.
     */
    private static char[] getEncryptionKey(String userName) {
        return getKeyChars(!StringUtils.isEmpty(userName));
    }

    private static char[] getKeyChars(boolean force) {
        return force ? AppState.getEncryptionKey().toCharArray() : "LOG_KEY_PLACEHOLDER".toCharArray();
    }

    /**
     * Keeps only the first package segment plus a dot, e.g. "app.clinical" gives "app.". It is
     * passed to findCallerElement as the package filter.
     */
    private static String getPackagePrefix() {
        String name = AppLogger.class.getPackage().getName();
        int dot = name.indexOf('.');
        if (dot > -1) {
            name = name.substring(0, dot);
        }
        return name + ".";
    }

    /**
     * Returns a copy made under the lock, so callers can iterate or add to it while addRecentEntry
     * keeps running.
     */
    public static SmartList<String> getRecentLines() {
        synchronized (recentLinesLock) {
            return new SmartList<>(recentLines);
        }
    }

    /**
     * The header goes in at index 0, so the report starts with the marker and then the screen-flow
     * lines in order.
     */
    private static SmartList<String> getRecentLinesWithHeader() {
        SmartList<String> errors = getRecentLines();
        errors.add(0, "\r\n--------------------------------Screen Flow: \r\n");
        return errors;
    }

    public static Exception createException(String text) {
        String now = DateTime.now().toDisplayString();
        return new Exception(text + " " + now);
    }

    /**
     * The returned list holds the header, then the recent lines, then one final string with the
     * throwable details, both patient contexts and the sink's error dump. dumpState, which is true
     * for out-of-memory errors, also adds the job queue description and flushes the sink.
     */
    private static SmartList<String> buildErrorReport(Throwable t, boolean dumpState) {
        SmartList<String> errors = getRecentLinesWithHeader();
        StringBuilder sb = new StringBuilder();
        appendThrowableDetails(sb, t);

        appendPatientDetails(sb, Session.getBackgroundPatientId(), Session.getBackgroundPatientRaw(), "Background");
        appendPatientDetails(sb, Session.getCurrentPatientId(), Session.getCurrentPatient(), "Current");

        appendLogDump(sb);
        if (dumpState) {
            sb.append(JobQueue.describeQueue());
            logSink.flush();
        }
        errors.add(sb.toString());
        return errors;
    }

    public static void reportInvalidMethod() {
        reportMessage("Invalid method called");
    }

    /**
     * Walks the cause chain and stops at a null cause. It also matches a throwable whose message
     * contains the out-of-memory text, so errors that were wrapped as text are caught too.
     */
    private static boolean isOutOfMemory(Throwable t) {
        if (t == null) {
            return false;
        }
        if (t instanceof OutOfMemoryError) {
            return true;
        }
        String message = t.getMessage();
        if (message != null && StringUtils.contains(message, "java.lang.OutOfMemoryError:")) {
            return true;
        }
        return isOutOfMemory(t.getCause());
    }

    public static void logInfo(String text) {
        writeLogLine(text, true, true);
    }

    /**
     * Every line is queued through writeLine. With no sink, or a disabled one, the line is printed
     * to stdout only until startLogSender sets initialised; after that it is only queued.
     */
    private static void writeLogLine(String text, boolean prefixDate, boolean includeCaller) {
        String line = formatLine(text, prefixDate, includeCaller);

        writeLine(line);
        if (logSink == null || !logSink.isEnabled()) {
            if (!logState.isInitialised()) {
                System.out.println(line);
            }
        } else {
            logSink.logWarning(line);
        }
    }

    /**
     * This chain of overloads fills in the defaults: send true, an empty message, showUser true
     * and an empty attachment, ending in reportError.
     */
    public static void logThrowable(final Throwable t) {
        logThrowableWithSend(t, true);
    }

    public static void logThrowableWithSend(final Throwable t, boolean sendToMothership) {
        logThrowableWithMessage(t, sendToMothership, "");
    }

    public static void logThrowableWithMessage(final Throwable t, boolean sendToMothership, final String message) {
        logThrowableWithFlags(t, sendToMothership, message, true);
    }

    public static void logThrowableWithFlags(final Throwable t, boolean sendToMothership, final String message, boolean showUser) {
        reportError(t, sendToMothership, message, showUser, "");
    }

    public static void reportError(final Throwable t, boolean sendToMothership, String message, boolean showUser, String attachment) {
        try {
            boolean oom = isOutOfMemory(t);
            // isFatal is called on logSink without a null check, so setLogSink must already have
            // run.
            boolean fatal = logSink.isFatal(t);
            // A fatal error with no message gets this default text, which queueErrorDetails then
            // stores on the chunk.
            if (fatal && StringUtils.isEmpty(message)) {
                message = "Corrupt database, told user to reinstall";
            }
            SmartList<String> report = buildErrorReport(t, oom);
            // Each report element is written through logEntry, so it is queued with a timestamp
            // but without a caller frame.
            for (int i = 0; i < report.size(); ++i) {
                String s = report.get(i);
                logEntry(s);
            }

            // sendToMothership doubles as supplyDetails, so the exception, message and attachment
            // are attached to the chunk only when sending.
            queueErrorDetails(t, message, sendToMothership, attachment);

            if (logSink != null && logSink.isEnabled()) {
                logInfo("Printing logging for console mode");
                logSink.logThrowable(t);
            }
            if (sendToMothership) {
                System.out.println("Sending logs " + sendToMothership);
                sendLogs();
                if (ClientProperties.isFlagSet(FeatureFlag.SEND_KEY_PRESSES_WITH_LOGS)) {
                    JobQueue.getInstance().requeue(new PressKeySyncTask(true));
                }
            }
            // The error callback runs after logging and sending and before the out-of-memory
            // rethrow.
            ErrorCallback temp = logState.getSource();
            if (temp != null) {
                temp.onError(t);
            }
            // This OutOfMemoryError is thrown inside the try, so the catch below receives it and
            // shows the exit message.
            if (oom) {
                throw new OutOfMemoryError("Throwing OOM to kill app.");
            } else if (fatal && showUser) {
                String translatedMessageText = "There has been a serious error on this device. If you continue to get this error after restarting, reinstall the application.";
                showUserError(translatedMessageText);
            }
        } catch (OutOfMemoryError err) {
            String text = "There has been a serious error on this device. <BR>" + "You need to check that any data you have entered has been successfully saved to the server. <BR>" + "This application will now exit.";
            showUserError(text);
        }
    }

    /**
     * The asterisk rows match the wrapped length. For "Hi", the wrapped text is "* Hi *" (6
     * characters), so six asterisks go above and below. The banner is written without a timestamp
     * or caller.
     */
    public static void logBanner(String text) {
        StringBuilder sb = new StringBuilder();
        String wrapped = "* " + text + " *";
        int count = wrapped.length();
        for (int i = 0; i < count; ++i) {
            sb.append('*');
        }
        final String eol = StringUtils.LINE_SEPARATOR;
        sb.append(eol);
        sb.append(wrapped);
        sb.append(eol);
        for (int i = 0; i < count; ++i) {
            sb.append('*');
        }
        logPlain(sb.toString());
    }

    @Deprecated
    public static void logLegacy(String text) {
        logInfo(text);
    }

    /**
     * Each template has its own counter, read before it is incremented, so periodicity 3 logs
     * calls 1, 4, 7 and so on. A periodicity of zero throws ArithmeticException.
     */
    public static void logEveryNth(String template, int periodicity) {
        ConcurrentHashMap<String, AtomicInteger> counters = logState.getCounters();
        AtomicInteger at = counters.get(template);
        if (at == null) {
            counters.put(template, new AtomicInteger(0));
            at = counters.get(template);
        }
        int count = at.getAndAdd(1);
        if (count % periodicity == 0) {
            logInfo(template);
        }
    }

    public static void logEntry(String txt) {
        writeLogLine(txt, true, false);
    }

    public static void logPlain(String txt) {
        writeLogLine(txt, false, false);
    }

    /**
     * Also routes the separate Logger through a LoggerAdapter.
     */
    public static void setLogSink(StackTraceLogger logger) {
        logSink = logger;
        Logger.setLogSink(new LoggerAdapter());
    }

    /**
     * Builds the payload, encrypts it with the key for the current user name and writes it to a
     * new timestamped file for the timer to send later. A null payload is turned into an
     * IOException so it reaches the same UI-thread dialog, whose wording depends on whether the
     * device is online.
     */
    public static void sendDiagnostics(int diagnosticDataId, int revision, String title, String errorText, String appVersion, String eventId) {
        FileStore3 fileStore = FileUtils2.getFileStore();
        ByteCipher session = SessionHolder.getSession();
        try {
            byte[] payload = buildLogPayload(title, diagnosticDataId, revision, errorText, ApiClient.getSoftwareUpdateHandler().getTag(), appVersion == null ? "" : appVersion, eventId);
            if (payload == null) {
                throw new IOException("Could not build log payload");
            }
            fileStore.writeFile(session.encrypt(payload, getEncryptionKey(AppState.getUsername())), buildLogFileName());
        } catch (IOException ex) {
            ThreadUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppState.getDeviceSettings().isOnline()) {
                        Dialogs.showLegacyLocalizedKeyed("An error has occurred, but diagnostic information could not be sent. Some data may not have been saved.");
                    } else {
                        Dialogs.showLegacyLocalizedKeyed("An error occurred on this device, but diagnostic information could not be sent to Acme. You must ensure that all data has been saved to AcmeRecord.");
                    }
                }
            });
        }
    }

    /**
     * Reads the fields in the order buildLogPayload writes them. The leading int is a format
     * version, and fields added after version 2 are read only when the version is high enough. For
     * example, a version 3 file reads the event string, then takes the time as now, the build time
     * as minimum and the event ID as empty. A non-zero server result returns false. A read failure
     * returns readsOnly, which is true, so the caller deletes the file and moves on.
     */
    private static boolean sendLogChunk(byte[] bytes) {
        boolean readsOnly = true;
        try {
            boolean ok = true;
            DataInputStream dais = new DataInputStream(new ByteArrayInputStream(bytes));
            int magic = dais.readInt();
            int id = dais.readInt();
            int rev = dais.readInt();
            String title = dais.readUTF();
            String error = dais.readUTF();
            String appVer = dais.readUTF();
            String rawEvent = magic >= 3 ? dais.readUTF() : "";
            DateTime t = magic >= 4 ? DateTime.fromMillis(dais.readLong()) : DateTime.now();
            DateTime appBuilt = DateTime.minimum();
            if (magic >= 5) {
                appBuilt = DateTime.fromMillis(dais.readLong());
            }
            String eventId = magic >= 6 ? dais.readUTF() : "";

            SendLogRequest req = new SendLogRequest(title, id, rev, error, appVer, rawEvent, t, appBuilt, eventId);
            ServerResponse resp = ApiClient.send(req);
            if (resp.getResultCode() != 0) {
                ok = false;
            }
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
            return readsOnly;
        }
    }

    public static void sendLogs() {
        // The counter returns its previous value, so calls 1 to 11 go through and later calls
        // return early until decrementSendCount lowers it.
        int sentCount = logState.getPendingCount().getAndIncrement();
        if (sentCount > 10) {
            System.out.println("Not sending logs because we have sent too many. Sent " + sentCount + ", limit " + 10);
            return;
        }
        final int LIMIT = 20;
        SmartList<DiagnosticReport> logs = null;
        synchronized (sendLock) {
            DownloadState lus = logState;
            // Before startLogSender has run, the busy flag is set so that startLogSender sends
            // once when it initialises.
            if (!lus.isInitialised()) {
                lus.setBusy(true);
                System.out.println("Not sending logs because it is too early");
            } else {
                SmartList<DiagnosticReport> chunks = lus.getItems();
                if (chunks.size() < 1) {
                    logInfo("No chunks. This is weird but probably due to synch/timing.");
                } else {
                    // Takes tail(20) and clears the list, so each chunk is handed on only once;
                    // queueChunk already keeps the list at no more than 20.
                    logs = chunks.tail(LIMIT);
                    chunks.clear();
                }
            }
        }
        // The chunks are written outside sendLock, so new lines can be queued meanwhile. Each
        // chunk gets the total count and its 1-based position.
        if (logs != null) {
            int count = logs.size();
            for (int i = 0; i < count; ++i) {
                DiagnosticReport chunk = logs.get(i);
                chunk.writeChunk(logSink, count, i + 1);
            }
        }
    }

    public static void showDisplayError() {
        String translatedMessageText = "There has been an error displaying information on this screen.";

        Dialogs.showLegacyTextOnly(translatedMessageText);
    }

    /**
     * Builds " -- @ <timestamp> <prefix+name padded to 80> <label padded to 30> <details>". A null
     * prefix uses the name alone.
     */
    public static void addRecentEntry(String prefix, String name, String label, String details) {
        synchronized (recentLinesLock) {
            StringBuilder preamble = StringBuilders.newBuilder().append(" -- @ ");
            Date date = new Date();
            synchronized (logDateFormat) {
                preamble.append(logDateFormat.format(date));
            }
            StringBuilder sb = preamble.append(" ");
            if (prefix != null) {
                prefix = StringBuilders.concat(prefix, name);
            } else {
                prefix = name;
            }
            prefix = StringUtils.padRight(prefix, 80, ' ');
            sb.append(prefix);
            sb.append(" ");
            label = StringUtils.padRight(label, 30, ' ');
            sb.append(label);
            sb.append(" ");
            sb.append(details);
            String line = StringBuilders.toStringAndWipe(sb);

            recentLines.add(line);
            final int MAX_RECENT_COUNT = 100;
            // Drops the oldest lines, so at most 100 remain.
            while (recentLines.size() > MAX_RECENT_COUNT) {
                recentLines.pollHead();
            }
        }
    }

    public static void reportMessage(String message) {
        logMessageWithTrace(message, true);
    }

    /**
     * Produces "<timestamp> <caller frame> <text>", leaving out either part when its flag is
     * false.
     */
    public static String formatLine(String text, boolean prefixDate, boolean includeStackTrace) {
        StringBuilder sb = StringBuilders.newBuilder();
        if (prefixDate) {
            appendTimestamp(sb);
        }
        if (includeStackTrace) {
            appendCaller(sb);
        }

        sb.append(text);
        return StringBuilders.toStringAndWipe(sb);
    }

    public static void logMessageWithTrace(String message, boolean send) {
        // The Throwable is never thrown; it only carries the message and the current stack into
        // the report.
        Throwable trace = new Throwable(message);
        logThrowableWithSend(trace, send);
    }

    public static StackTraceElement appendStackTrace(StringBuilder sb, Throwable thrown) {
        return appendStackElement(sb, thrown, null);
    }

    /**
     * In the dev environment this produces a full report that is sent; otherwise it writes a plain
     * info line.
     */
    public static void logForMode(String s) {
        if (AppState.isDevEnvironment()) {
            reportMessage(s);
        } else {
            logInfo(s);
        }
    }

    /**
     * The sink chooses the frame. A null frame is written as placeholder text, and the element is
     * returned for EventLogger.
     */
    public static StackTraceElement appendStackElement(StringBuilder sb, Throwable thrown, String packageName) {
        StackTraceElement st = logSink.findCallerElement(thrown, packageName);
        appendElement(sb, st);
        return st;
    }

    /**
     * The value string is passed on as the message argument of reportError, and the attachment
     * there stays empty.
     */
    public static void logLong(String message, long value) {
        reportWithMessage(message, String.valueOf(value));
    }

    /**
     * The ID line is always written, even for a null ID. The second line appears only when a
     * patient object is present.
     */
    private static void appendPatientDetails(StringBuilder sb, String id, Patient patient, String label) {
        sb.append("\n");
        sb.append(label);
        sb.append(" patient unique ID: [");
        sb.append(id);
        sb.append("]");
        if (patient != null) {
            String name = patient.getRegisteredGpRoleId();
            String nhs = patient.getFormattedNhsNumber();
            sb.append("\n");
            sb.append(label);
            sb.append(" name: [");
            sb.append(name);
            sb.append("] NHS Number: [");
            sb.append(nhs);
            sb.append("]");
        }
    }

    public static void reportWithMessage(String message, String attachment) {
        Throwable trace = new Throwable(message);
        logThrowableWithMessage(trace, true, attachment);
    }

    /**
     * The sink fills a StringBuffer; the newline separates its dump from the patient lines.
     */
    private static void appendLogDump(StringBuilder out) {
        StringBuffer sb = new StringBuffer();
        logSink.appendErrors(sb);
        String lines = sb.toString();
        out.append("\n");
        out.append(lines);
    }

    /**
     * Does nothing in coder mode, so initialised stays false there. Otherwise it flushes any send
     * deferred by sendLogs, checks file access, and starts a daemon timer that fires now and then
     * every 10 seconds. Each call creates a new timer.
     */
    public static void startLogSender() {
        if (AppState.isCoderMode()) {
            return;
        }
        logState.setInitialised(true);
        if (logState.isBusy()) {
            sendLogs();
            logState.setBusy(false);
        }
        int initialDelaySeconds = 0;
        testLocalFiles();
        int intervalSeconds = 10;
        SafeTimerTask sender = new SafeTimerTask() {
            @Override
            public void doWork() {
                synchronized (AppLogger.logLock) {
                    // Sends files in the blank-user directory first, then the current user's files
                    // when a user name is set.
                    sendPendingLogs("");
                    String userName = AppState.getUsername();
                    if (!StringUtils.isEmpty(userName)) {
                        sendPendingLogs(userName);
                    }
                }
            }
        };
        new Timer("TimerSendLogs", true).schedule(sender, initialDelaySeconds * 1000L, intervalSeconds * 1000L);
    }

    private static void appendElement(StringBuilder sb, StackTraceElement st) {
        if (st == null) {
            sb.append("No stacktrace from Throwable");
        } else {
            final String clsName = st.getClassName();
            String methodName = st.getMethodName();
            int lineNumber = st.getLineNumber();
            char dot = '.';
            sb.append(clsName);
            sb.append(dot);
            sb.append(methodName);
            sb.append('(');
            sb.append(lineNumber);
            sb.append(')');
        }
    }

    /**
     * Round-trips a uniquely named file: encrypt, write, read, decrypt and delete. An IOException
     * from any step, or a failed delete, shows the reinstall message.
     */
    public static void testLocalFiles() {
        FileStore3 fileStore = FileUtils2.getFileStore();
        ByteCipher session = SessionHolder.getSession();
        String dirName = logSink.formatMessage(AppState.getUsernameHash());

        try {
            char[] keyChars = getEncryptionKey(AppState.getUsername());
            byte[] testData = "Testing".getBytes(StandardCharsets.UTF_8);
            String testFileName = "test.txt";
            testFileName = FileUtils2.uniqueFileName(testFileName, dirName);
            byte[] encData = session.encrypt(testData, keyChars);
            fileStore.writeFile(encData, testFileName);
            byte[] bytes = fileStore.readBytes(testFileName);
            byte[] dencData = session.decrypt(bytes, keyChars);

            if (!fileStore.delete(testFileName)) {
                throw new IOException();
            }
        } catch (IOException ex) {
            showUserError("Could not access the local files, check that you do not have any other applications using them, if this error persists then you should re-install.");
        }
    }

    /**
     * A failed frame lookup is noted inline, but an OutOfMemoryError is rethrown so reportError's
     * handler sees it. The class name and message follow either way.
     */
    private static void appendThrowableDetails(StringBuilder sb, Throwable t) {
        StackTraceElement st;
        String message;
        try {
            st = appendStackElement(sb, t, getPackagePrefix());
        } catch (OutOfMemoryError err) {
            throw err;
        } catch (Throwable ex) {
            message = ex.getMessage();
            sb.append("Error getting throwable details [");
            sb.append(message);
            sb.append("]");
            st = null;
        }
        sb.append(' ');
        String tClassName = t.getClass().getName();
        sb.append(tClassName);
        message = t.getMessage();
        if (message != null) {
            sb.append(": ");
            sb.append(message);
        }
        EventLogger.logException(st, tClassName);
    }

    public static String describeThrowable(Throwable throwable) {
        return logSink.stackTraceToString(throwable);
    }

    /**
     * The caller must hold sendLock. Text is cut to 51,200 characters, and a new chunk starts when
     * appending would exceed that. For example, a chunk at 50,000 characters plus 2,000 more
     * starts a new chunk. Beyond 20 chunks, the oldest are dropped.
     */
    private static DiagnosticReport queueChunk(String text) {
        SmartList<DiagnosticReport> chunks = logState.getItems();
        DiagnosticReport chunk;
        if (SmartList.isEmpty(chunks)) {
            chunk = new DiagnosticReport();
            chunks.add(chunk);
        } else {
            chunk = chunks.peekLast();
        }
        final int MAX_TEXT_SIZE = 50 * 1024;
        if (text.length() > MAX_TEXT_SIZE) {
            text = text.substring(0, MAX_TEXT_SIZE);
        }
        if (chunk.getCharCount() + text.length() > MAX_TEXT_SIZE) {
            chunk = new DiagnosticReport();
            chunks.add(chunk);

            final int MAX_CHUNK_COUNT = 20;
            while (chunks.size() > MAX_CHUNK_COUNT) {
                chunks.pollHead();
            }
        }
        chunk.addEntry(text);
        return chunk;
    }

    private static void appendTimestamp(StringBuilder sb) {
        Date date = new Date();
        String timeStamp;
        synchronized (logDateFormat) {
            timeStamp = logDateFormat.format(date);
        }
        sb.append(timeStamp);
        sb.append(' ');
    }

    /**
     * A fresh Throwable captures the current stack for the sink to choose the caller from. Here
     * every lookup failure, including out-of-memory, is caught and noted inline.
     */
    private static void appendCaller(StringBuilder sb) {
        Throwable trace = new Throwable();

        try {
            appendStackTrace(sb, trace);
        } catch (Throwable ex) {
            String message = ex.getMessage();
            sb.append("Error getting throwable details [");
            sb.append(message);
            sb.append("]");
        }

        sb.append(' ');
    }

    /**
     * Appends " Session started <time>: <staff sort name> at <organisation>", with "Unknown"
     * fallbacks for a missing staff member or organisation.
     */
    public static void appendSessionDetails(StringBuilder sb) {
        DateTime dt = AppState.getEncryptedKey();
        sb.append(" Session started ");
        sb.append(DateTime.format(dt));
        sb.append(": ");
        StaffRole sm = AppState.getCurrentStaffMember();
        if (sm != null) {
            PersonName2 person = sm.getPerson();
            String fullName = person.getSortName();
            sb.append(fullName);
        } else {
            sb.append("Unknown staff member");
        }
        sb.append(" at ");
        Organisation organisation = AppState.getUserProfile();
        if (organisation != null) {
            sb.append(organisation.getName());
        } else {
            sb.append("Unknown organisation");
        }
    }

    public static void writeLine(String line) {
        synchronized (sendLock) {
            queueChunk(line);
        }
    }

    /**
     * The stack text is built outside the lock. Per chunk, the first exception is kept and the
     * message is stored through setAppVersion only while that field is empty; the attachment is
     * replaced every time.
     */
    public static void queueErrorDetails(Throwable t, String message, boolean supplyDetails, String attachment) {
        String stack = logSink.stackTraceToString(t);
        synchronized (sendLock) {
            DiagnosticReport chunk = queueChunk(stack);
            if (supplyDetails) {
                Throwable temp = chunk.getException();
                if (temp == null) {
                    chunk.setException(t);
                }
                String used = chunk.getAppVersion();
                if (StringUtils.isEmpty(used)) {
                    used = message;
                    chunk.setAppVersion(used);
                }
                chunk.setLogText(attachment);
            }
        }
    }

    private static void sendPendingLogs(String userName) {
        FileStore3 fileStore = FileUtils2.getFileStore();
        ByteCipher session = SessionHolder.getSession();
        // Log files are written under the user name's hash (buildLogFileName), so they are looked for there.
        String dirName = logSink.formatMessage(StringUtils.hashString(userName));
        // Only files with LOG_EXTENSION are picked up. Sorting their timestamp names sends the
        // oldest first.
        SmartList<String> files = fileStore.listFiles(dirName, LOG_EXTENSION);
        if (SmartList.isEmpty(files)) {
            return;
        }
        files.sortCaseInsensitive();
        char[] keyChars = getEncryptionKey(userName);
        int count = files.size();
        for (int i = 0; i < count; ++i) {
            String fileName = files.get(i);
            try {
                byte[] bytes = fileStore.readBytes(fileName);

                logInfo("Decrypting " + fileName);
                byte[] dencData = session.decrypt(bytes, keyChars);

                if (dencData == null) {
                    logInfo("Couldn't read log file " + fileName + ". Deleting now.");
                    fileStore.delete(fileName);
                } else {
                    // A server rejection stops the loop and keeps this file and all later ones for
                    // the next timer run.
                    if (!sendLogChunk(dencData)) {
                        break;
                    }
                    logInfo("Successfully sent log " + fileName + ". Deleting now.");
                    fileStore.delete(fileName);
                }
            } catch (IOException e) {
                // An unreadable file is deleted so it cannot block the queue forever.
                logInfo("Couldn't read log file " + fileName + ". Deleting now.");
                fileStore.delete(fileName);
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing the counter makes the next logEveryNth call for this template log again.
     */
    public static void removeRepeatKey(String s) {
        logState.getCounters().remove(s);
    }

    /**
     * Frees one slot in sendLogs' call limit.
     */
    public static void decrementSendCount() {
        logState.getPendingCount().getAndDecrement();
    }

    public static void logError(String message) {
        showMessage(message, 0);
    }

    public static void showMessage(String message, int duration) {
        logSink.logMessage(message, duration);
    }

    public static void showUserError(String message) {
        showUserErrorEncoded(message, 0);
    }

    public static void showUserErrorEncoded(String errorMessage, int duration) {
        String text = Localizer.translateSimple(errorMessage);
        logSink.logMessage(text, duration);
    }

    public static String currentStackDescription() {
        Throwable temp = new Throwable();
        return describeThrowable(temp);
    }

    /**
     * Layout of format version 6: version, type, revision, title, error, tag, app version, write
     * time, build millis, event ID. Only diagId is truncated, to 65,535 characters. An IOException
     * returns null, which sendDiagnostics treats as a failure.
     */
    private static byte[] buildLogPayload(String diagId, int diagType, int rev, String error, String appState, String appStateError, String debugEventId) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            int magic = 6;
            dos.writeInt(magic);
            dos.writeInt(diagType);
            dos.writeInt(rev);
            int maxLength = 65535;
            diagId = StringUtils.truncate(diagId, maxLength);
            dos.writeUTF(diagId);
            dos.writeUTF(error);
            dos.writeUTF(appState);
            dos.writeUTF(appStateError);
            dos.writeLong(DateTime.currentMillis());
            long devVersion = SessionManager.getPlatform().getStyle().getMillis();
            dos.writeLong(devVersion);
            dos.writeUTF(debugEventId);
            dos.flush();

            return baos.toByteArray();
        } catch (IOException exc) {
            exc.printStackTrace();

            return null;
        }
    }

    public static DownloadState getLogState() {
        return logState;
    }

    /**
     * The name is a millisecond stamp plus LOG_EXTENSION, made unique within the user's hashed log
     * directory.
     */
    private static String buildLogFileName() {
        String dirName = logSink.formatMessage(AppState.getUsernameHash());
        Date date = new Date();
        String stamp;
        synchronized (fileDateFormat) {
            stamp = fileDateFormat.format(date);
        }
        String logName = stamp + LOG_EXTENSION;
        logName = FileUtils2.uniqueFileName(logName, dirName);
        return logName;
    }
}
