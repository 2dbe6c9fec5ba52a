/*
 * Holds one device's identity, creation time and push-notification settings, filled from and
 * written back to a DevCx XML tag. load and toPayload use the same attribute names, so a context
 * survives a round trip. copy relies on that round trip, building a separate instance by writing a
 * payload and reading it back. Only the push-enabled flag can be changed after loading.
 */
package app.clinical;

public class DeviceContext implements LookupConstants
{

	private String uniqueId = "";
	private DateTime dtCreation = null;
	private String deviceManufacturer = "";
	private String deviceBrand = "";
	private String deviceModel = "";
	private String pushNotificationToken = "";
	private boolean pushNotificationEnabled = false;
	private boolean current = false;

	/**
	 * Sort key that orders contexts by creation time; a context loaded without DtCreation sorts by
	 * DateTime.nullDate().
	 */
	public final static SortKeyComparator<DeviceContext> CREATED_DATE_EXTRACTOR = new SortKeyComparator<DeviceContext>() {
		@Override
		public DateTime primaryKey(DeviceContext context) {
			return context.getDtCreation();
		}
	};

	public DeviceContext() {

	}

	public String getDeviceBrand() {
		return deviceBrand;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public DateTime getDtCreation() {
		return dtCreation;
	}	

	public boolean isCurrent() {
		return current;
	}

	public String getPushNotificationToken() {
		return pushNotificationToken;
	}
	
	public boolean isPushNotificationEnabled() {
		return pushNotificationEnabled;
	}
	
	public DeviceContext copy(){
		return DeviceContext.read(toPayload());
	}

	/**
	 * Every attribute has a default, so a tag missing some fields still loads, with empty strings,
	 * a null date and false flags.
	 */
	public void load(XmlTag xml) {
		uniqueId = xml.getAttribute("UniqueId", "");
		dtCreation = xml.getDateTimeOrAttr("DtCreation", DateTime.nullDate());
		deviceManufacturer = xml.getAttribute("DeviceManufacturer", "");
		deviceBrand = xml.getAttribute("DeviceBrand", "");
		deviceModel = xml.getAttribute("DeviceModel", "");
		pushNotificationToken = xml.getAttribute("PushNotificationToken", "");
		pushNotificationEnabled = xml.getBooleanOr("DevCxtPushEnabled", false);
		current = xml.getBooleanOr("DevCxtIsCurrent", false);
	}

	public static DeviceContext read(XmlTag deviceCxPayload) {
		DeviceContext cx = new DeviceContext();
		cx.load(deviceCxPayload);
		return cx;
	}

	public void setPushNotificationEnabled(boolean enable) {
		this.pushNotificationEnabled = enable;
	}

	
	/**
	 * Attribute names here must stay in step with load, or copy and later reads will silently fall
	 * back to the defaults.
	 */
	public XmlTag toPayload() {
		XmlTag deviceCxPayload = new XmlTag("DevCx");

		deviceCxPayload.setAttribute("UniqueId", uniqueId);
		deviceCxPayload.setDateTimeAttr("DtCreation", dtCreation);
		deviceCxPayload.setAttribute("DeviceManufacturer", deviceManufacturer);
		deviceCxPayload.setAttribute("DeviceBrand", deviceBrand);
		deviceCxPayload.setAttribute("DeviceModel", deviceModel);
		deviceCxPayload.setAttribute("PushNotificationToken", pushNotificationToken);
		deviceCxPayload.setYesNo("DevCxtPushEnabled", pushNotificationEnabled);
		deviceCxPayload.setYesNo("DevCxtIsCurrent", current);

		return deviceCxPayload;
	}
}
