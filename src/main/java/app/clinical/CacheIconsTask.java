/*
 * Background job that makes sure one icon id has been fetched. It checks a stored preference map
 * of type 6 for the id and asks the server only when the entry is missing. Once a reply comes back
 * without an error, it records a timestamp under the id. It is available only when observation
 * mode is on and runs only outside the patient app.
 */
package app.clinical;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public final class CacheIconsTask extends DownloadTask {
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	/**
	 * Stays -1 when the no-argument constructor is used, which gives the unique id
	 * "CacheIcons_-1".
	 */
	private int iconId = -1;

	public CacheIconsTask(int iconId) {
		this.iconId = iconId;
	}

	public CacheIconsTask() {
	}

	@Override
	public int getTypeId() {
		return 219;
    }

    @Override
    public String getUniqueId() {
		return "CacheIcons_" + iconId;
	}

    @Override
    public boolean isAvailable() {
        return ObsMode.isObsEnabled();
    }

    @Override
    public boolean shouldRun() {
		return !AppState.isPatientApp();
	}

	@Override
	public int cacheIcon() {
		Preference2 entry = AppState.findItemByType(6L);
		// The map is keyed by the icon id as text, so icon 12 is looked up under "12".
		if (entry == null || (String) entry.getMap().get("" + iconId) == null) {
			XmlMessage request = new GetIconsRequest(iconId);
			request.setName(getJobUniqueId());
			int status = ApiClient.send(request).getStatus();
			// Statuses 1 and 3 return 1 at once, without touching the preference.
			if (status == 1 || status == 3) {
				return 1;
			}
			// Statuses 2 and 5 leave the preference unchanged, so the icon is requested again on a
			// later run. Any other status stores the current time as year-to-millisecond digits,
			// creating the preference first if it is missing.
			if (!(status == 2 || status == 5)) {
				if (entry == null) {
					entry = Preference2.createPreference(6L);
				}
				HashMap<String, String> keyMap = entry.getMap();
				keyMap.put("" + iconId, DateTime.now().format(TIMESTAMP_FORMAT));
				entry.setMap(keyMap);
				AppState.saveItem(entry);
			} else {
				AppLogger.logInfo("Error response for caching icons - preference will not be saved.");
			}
		}
		return 0;
	}

	@Override
	public String getProgressMessage() {
		return Localizer.translateSimple("Downloading Icons");
	}
}
