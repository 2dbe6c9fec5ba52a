package app.clinical;

/**
 * The clock DateTime asks for the server's time (DateTime.setDelegate). Each reply carrying a
 * ServerDate sets the server time against a reading of the device clock; from then on the server
 * time is that ServerDate plus the device time passed since. Subclasses supply a device clock that
 * the user cannot set, such as the time since boot.
 */
public abstract class ServerTimeClock implements LogonState {

    private long serverMillisAtSync = 0L;
    private long deviceMillisAtSync = 0L;
    private boolean synced = false;

    /** A steadily rising device clock in milliseconds, unaffected by changes to the wall clock. */
    protected abstract long getDeviceTimeMillis();

    /** Whether the device clock keeps counting through sleep, so a sync stays valid. */
    protected abstract boolean isPersistent();

    public synchronized void setServerTime(DateTime serverDate) {
        serverMillisAtSync = serverDate.getMillis();
        deviceMillisAtSync = getDeviceTimeMillis();
        synced = true;
    }

    /** Enabled for a persistent clock: dates are then written as raw milliseconds. */
    @Override
    public boolean isEnabled() {
        return isPersistent();
    }

    /** True once a server time is known; DateTime then moves new "now" values onto it. */
    @Override
    public synchronized boolean isReadOnly() {
        return synced;
    }

    /**
     * How far the device's wall clock is ahead of the server, in milliseconds: DateTime takes
     * this off System.currentTimeMillis(). 0 before the first sync.
     */
    @Override
    public synchronized long getTimeout() {
        if (!synced) {
            return 0L;
        }
        long serverNow = serverMillisAtSync + (getDeviceTimeMillis() - deviceMillisAtSync);
        return System.currentTimeMillis() - serverNow;
    }
}
