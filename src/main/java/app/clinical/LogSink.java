package app.clinical;

/**
 * The AppLogger3 entry points (logDebug, logInfo, logThrowable, log) under the name
 * LoggerAdapter implements, so an adapter can be given to Logger.setLogSink.
 */
public interface LogSink extends AppLogger3 {
}
