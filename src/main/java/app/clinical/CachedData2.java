/*
 * Holds one cached record with an integer type, a map of string parameters and a list of binary
 * attachments, and turns it to and from XML through writeFields and readFields. In the XML, the
 * type is the "Type" attribute, the parameters are the attributes of a "Params" child, and each
 * attachment is a child tag. getSearchFields builds one lookup key from the type and a
 * type-specific parameter, using the static "N:" key builders. loadCached checks the local
 * database first and only falls back to a background fetch when nothing is found.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class CachedData2 extends BaseEntity implements ScrollPositioner, ByteReader
{
	private SmartList<AttachmentData> items;
	/**
	 * Starts at -1, which matches no branch in getSearchFields, so a record whose type was never
	 * set produces no search keys.
	 */
	private int type;
	private HashMap<String, String> params;

	public CachedData2()
	{
		items = new SmartList<AttachmentData>();
		type = -1;
		params = new HashMap<String, String>();
	}

	private void writeItems(XmlTag tag)
	{
		int itemCount = this.items.size();
		for (int ii = 0; ii < itemCount; ii++)
		{
			AttachmentData cachedBinaryData = items.get(ii);
			XmlTag item = cachedBinaryData.toRecord();
			tag.addChildTag(item);
		}
	}

	public static CachedData2 createWithId(int type, String iconUniqueId)
	{
		return create(type, iconUniqueId, null);
	}

	/**
	 * The id is always stored under "IconUniqueId", whatever the type. When cachedBinaryData is
	 * null, the empty list from the constructor stays in place.
	 */
	public static CachedData2 create(int type, String uniqueId, AttachmentData cachedBinaryData)
	{
		CachedData2 rc = new CachedData2();
		rc.setType(type);
		rc.generateUniqueId();
		rc.setParam("IconUniqueId", uniqueId);
		if (cachedBinaryData != null)
		{
			SmartList<AttachmentData> items = new SmartList<AttachmentData>();
			items.add(cachedBinaryData);
			rc.setItems(items);
		}
		return rc;
	}

	public static String makeCachedIconKey(String uniqueId)
	{
		// Each prefix equals the type number that getSearchFields pairs it with; for example,
		// makeCachedIconKey("abc") gives "6:abc".
		return "6:" + uniqueId;
	}

	public static String makePatientImageKey(String imageUniqueId, String patientUniqueId)
	{
		// Image id comes before patient id, so makePatientImageKey("img", "pat") gives
		// "1:img:pat".
		return "1:" + imageUniqueId + ":" + patientUniqueId;
	}

	public static String makePostCodeKey(String postCode)
	{
		return "0:" + postCode;
	}

	public static String makeIconKey(String iconUniqueId)
	{
		return "4:" + iconUniqueId;
	}

	public static String makeUserImageKey(String userImageUniqueId)
	{
		return "5:" + userImageUniqueId;
	}

	private void readItems(XmlTag xml)
	{
		// Items read here are substituted for any existing items.
		this.items = new SmartList<AttachmentData>();
		// Only children named "Data" are read back; other child tags, such as "Params", are
		// ignored here.
		ArrayList itemsXml = xml.getChildrenNamed("Data");
		for (int ii = 0; ii < itemsXml.size(); ii++)
		{
			XmlTag data = (XmlTag) itemsXml.get(ii);
			AttachmentData cachedBinaryData = new AttachmentData();
			cachedBinaryData.readFromRecord(data);
			items.add(cachedBinaryData);
		}
	}

	public static void loadCached(String uniqueId, final Consumer<CachedData2> callback)
	{
		final String key = uniqueId;
		// On a local hit, the callback runs straight away inside this call; otherwise it receives
		// whatever fetchAttachment returns once the background task completes.
		CachedData2 cachedData = DatabaseService.getInstance().findCachedData(key);
		if (cachedData != null)
		{
			callback.accept(cachedData);
		}
		else
		{
			BackgroundTasks.execute(new Provider<CachedData2>()
			{
				@Override
				public CachedData2 get()
				{
					return ApiClient.fetchAttachment(key);
				}
			}, callback, "PxCachedData.retrieveCachedData()");
		}
	}

	@Override
	public byte[] readBytes(int i)
	{
		// Returns null both for an empty or null item list and for an index that getOrNull cannot
		// satisfy.
		if(CollectionUtils.isNullOrEmpty(this.items))
		{
			return null;
		}
		AttachmentData item = this.items.getOrNull(i);
		if (item == null)
		{
			return null;
		}
		return item.getData();
	}

	@Override
	public void readFields(XmlTag xml)
	{
		this.type = xml.getInt("Type");
		// The parameter map is replaced rather than merged, and a "Type" attribute inside Params
		// is skipped so it never becomes a parameter.
		this.params = new HashMap<String, String>();
		XmlTag paramsXml = xml.getSingleChildNamed("Params");
		HashMap<String, String> attributes = paramsXml.getAttributes();
		for (String key : attributes.keySet())
		{
			if (key.equals("Type"))
				continue;

			String value = attributes.get(key);
			this.params.put(key, value);
		}

		this.readItems(xml);
	}

	@Override
	public void writeFields(XmlTag tag, boolean forServer)
	{
		tag.setInt("Type", this.type);

		XmlTag paramsXml = new XmlTag("Params");
		for (String key : this.params.keySet())
		{
			String value = this.params.get(key);
			// setParam accepts null values, so they are dropped here and a write followed by a
			// read loses those keys.
			if (value == null)
			{
				continue;
			}

			paramsXml.setAttribute(key, value);
		}
		tag.addChildTag(paramsXml);

		this.writeItems(tag);
	}

	@Override
	public SmartList<String> getSearchFields()
	{
		SmartList<String> searchFields = new SmartList<String>();
		// Types 2, 3 and any others yield an empty list. A missing parameter is concatenated as
		// the text "null", so a type 4 record without IconUniqueId gives "4:null".
		if (type == 0)
		{
			String postCode = params.get("PostCode");
			String key = makePostCodeKey(postCode);
			searchFields.add(key);
		}
		else if (type == 1)
		{
			String imageUniqueId = params.get("ImageUniqueId");
			String patientUniqueId = params.get("PatientUniqueId");
			String imageKey = makePatientImageKey(imageUniqueId, patientUniqueId);
			searchFields.add(imageKey);
		}
		else if (type == 4)
		{
			String iconUniqueId = params.get("IconUniqueId");
			String iconKey = makeIconKey(iconUniqueId);
			searchFields.add(iconKey);
		}
		else if (type == 5)
		{
			String userImageUniqueId = params.get("UserImageUniqueId");
			String userImageKey = makeUserImageKey(userImageUniqueId);
			searchFields.add(userImageKey);
		}
		else if (type == 6)
		{
			String iconUniqueId = params.get("IconUniqueId");
			String cachedIconKey = makeCachedIconKey(iconUniqueId);
			searchFields.add(cachedIconKey);
		}

		return searchFields;
	}

	@Override
	public void applyData(XmlTag data)
	{
		this.processXml(data);
	}

	@Override
	public XmlTag getData()
	{
		return this.toRecord(false);
	}

	public void setParam(String name, String value)
	{
		if (value == null)
		{
			// The null is only reported; it is still put into the map on the next line.
			AppLogger.reportMessage("Setting null value for attribute " + name);
		}
		this.params.put(name, value);
	}

	public String getParam(String name)
	{
		return this.params.get(name);
	}

	@Override
	public ClinicalEntity newEmptyInstance()
	{
		return new CachedData2();
	}

	public boolean matchesUserImage(String imageUniqueId)
	{
		String userImageUniqueId = getParam("UserImageUniqueId");
		return userImageUniqueId.equals(imageUniqueId);
	}

	public void setItems(SmartList<AttachmentData> items)
	{
		this.items = items;
	}

	@Override
	public void scrollTo(int unfixedPage, int fixedPage)
	{
		// Both page arguments are ignored. getRevision always returns 3, so this invalidates type
		// 3 in the database and removes type 6 items from AppState.
		DatabaseService.getInstance().invalidateType(getRevision());
		AppState.removeItemByType(6);
	}

	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public int getRevision()
	{
		return 3;
	}

	@Override
	public int getVisibleCount()
	{
		return 3;
	}

	@Override
	public RecordSource getQuery()
	{
		return null;
	}

	@Override
	public String getTagName()
	{
		return "CachedData";
	}


}
