/*
 * Holds the client's view of its server connection: an online flag shared by all instances, plus
 * per-instance status, contact and server-id fields set through plain setters. Listeners are told
 * the connection state on the UI thread, and the constructor registers an OfflineStatusListener
 * first. A nonzero permanent offline status overrides the online flag. A round of notification is
 * skipped when that status is nonzero and equal to the one last stored in settings, so a permanent
 * offline state is announced once rather than on every call.
 */
package app.clinical;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectivityMonitor
{
	/**
	 * Static, so every instance reads and writes the same flag; AtomicBoolean makes swapOnline's
	 * read and write one atomic step.
	 */
	private static AtomicBoolean online = new AtomicBoolean(false);

	private DateTime provider = null;
	private SmartList<ConnectivityListener> listeners = new SmartList<ConnectivityListener>();
	private String statusMessage = "";
	/**
	 * Stays -1 until setLastChanged is called.
	 */
	private long lastChanged = -1;
	private boolean pending = false;
	private DateTime secondaryProvider = null;
	private boolean paused = false;
	/** When a reply was last received; null until the first one. */
	private DateTime lastContactTime = null;
	/** Set once the piggybacked cache has been initialised, cleared when the server resets it. */
	private boolean ready = false;
	/** The device UID the server gave in its UID reply header. */
	private String uid = "";
	/** The last API message id the server saw from this device, -1 when it gave none. */
	private long lastApiMessageId = -1;
	/**
	 * Kept apart from lastApiMessageId; neither setter changes the other field.
	 */
	private boolean apiMessageIdInitialised = false;

	public ConnectivityMonitor()
	{
		listeners.add(new OfflineStatusListener());
	}

	/**
	 * Picks exactly one callback: permanent offline first, then online, otherwise offline.
	 */
	private void notifyListener(final ConnectivityListener listener)
	{
		if (AppState.getPermanentOfflineStatus() != 0)
		{
			listener.gonePermanentlyOffline();
		}
		else if (online.get())
		{
			listener.goneOnline();
		}
		else
		{
			listener.goneOffline();
		}
	}

	/**
	 * The new listener is told the current state at once, through a one-element list, so it need
	 * not wait for the next change; listeners already registered are not notified again.
	 */
	public void addListener(final ConnectivityListener listener)
	{
		listeners.add(listener);
		notifyAllListeners(SmartList.singleton(listener));
	}

	/**
	 * Returns the previous value so a caller can detect a transition, e.g. passing true while
	 * offline returns false.
	 */
	public boolean swapOnline(boolean newValue)
	{
		return online.getAndSet(newValue);
	}

	public boolean isPaused()
	{
		return paused;
	}

	public DateTime getProvider()
	{
		return provider;
	}

	public boolean isPending()
	{
		return pending;
	}

	public long getLastChanged()
	{
		return lastChanged;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	public boolean isOnline()
	{
		return online.get();
	}

	public DateTime getSecondaryProvider()
	{
		return secondaryProvider;
	}

	public void notifyListeners()
	{
		notifyAllListeners(listeners);
	}

	public void notifyAllListeners(final SmartList<ConnectivityListener> list)
	{
		ThreadUtils.postToUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Example: with stored status 2, a status of 2 skips every listener; a status of 3
				// stores 3 and notifies, after which another 3 is skipped; a status of 0 always
				// notifies.
				int status = AppState.getPermanentOfflineStatus();
				int storedStatus = AppState.getSettings().getStoredStatus();
				if (status == 0 || status != storedStatus)
				{
					AppState.getSettings().setStoredStatus(status);
					for (int i = 0; i < list.size(); i++)
					{
						ConnectivityListener listener = list.get(i);
						notifyListener(listener);
					}
				}
			}
		});
	}

	public void removeListener(final ConnectivityListener listener)
	{
		listeners.remove(listener);
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public void setProvider(DateTime provider)
	{
		this.provider = provider;
	}

	public void setPending(boolean pending)
	{
		this.pending = pending;
	}

	public void setLastChanged(long lastChanged)
	{
		this.lastChanged = lastChanged;
	}

	public void setStatusMessage(String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	public void setOnline(boolean value)
	{
		online.set(value);
	}

	public void setSecondaryProvider(DateTime secondaryProvider)
	{
		this.secondaryProvider = secondaryProvider;
	}

	/**
	 * Sets the online flag and returns the previous value, as swapOnline does.
	 */
	public boolean updateOnline(boolean value)
	{
		return swapOnline(value);
	}

	/**
	 * isAvailable and isOpen both report the shared online flag and nothing else.
	 */
	public boolean isAvailable()
	{
		return isOnline();
	}

	public boolean isOpen()
	{
		return isOnline();
	}

	public void setLastContactTime(DateTime lastContactTime)
	{
		this.lastContactTime = lastContactTime;
	}

	/**
	 * getLastOnline and getLastOnlineDateTime return the same field, which is null until
	 * setLastContactTime is called.
	 */
	public DateTime getLastOnline()
	{
		return lastContactTime;
	}

	public DateTime getLastOnlineDateTime()
	{
		return lastContactTime;
	}

	public boolean isReady()
	{
		return ready;
	}

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}

	public String getDeviceUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public long getLastApiMessageIdFromServer()
	{
		return lastApiMessageId;
	}

	public void setLastApiMessageId(long lastApiMessageId)
	{
		this.lastApiMessageId = lastApiMessageId;
	}

	public boolean isApiMessageIdInitialised()
	{
		return apiMessageIdInitialised;
	}

	public void setApiMessageIdInitialised(boolean apiMessageIdInitialised)
	{
		this.apiMessageIdInitialised = apiMessageIdInitialised;
	}
}
