/*
 * Persists binary attachments as a database entity made of a list of AttachmentData, an integer
 * type and string parameters. The static save helpers build an instance, mark it new and hand it
 * to DatabaseService, returning its unique id only when saving succeeds. writeFields stores the
 * type as an attribute, the parameters as attributes of one "Params" child and each attachment as
 * a child tag, and readFields reverses this. getSearchFields turns type and parameters into lookup
 * keys, and readBytes gives ByteReader access to payloads by index.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class CachedData extends BaseEntity implements ByteReader{
	private SmartList<AttachmentData> data = new SmartList<AttachmentData>();
	private int type = -1;
	private HashMap<String, String> params = new HashMap<String, String>();
	
	/**
	 * No type or parameters are set here, so the type stays -1 and getSearchFields yields no keys
	 * for this entry.
	 */
	public static String saveDocument(byte[] data, String path) {
		AttachmentData ad = new AttachmentData();
		ad.setData(data);
		ad.setFileName(path);
		
		CachedData cd = new CachedData();
		cd.markNew();
		cd.addData(ad);
		
		DatabaseService dataService = DatabaseService.getInstance();
		boolean saved = dataService.saveStorable(cd);
		if (saved){
			return cd.getUniqueId();
		}
		else{
			return null;
		}
	}

	/**
	 * The patient id comes from the session. Type 4 with the PatientUniqueId parameter makes
	 * getSearchFields index the photo as "4:" plus that id, e.g. "4:P123". The unique id is read
	 * before saving and returned only if the save succeeds, otherwise null.
	 */
	public static String savePatientPhoto(byte[] data) {
		String patientUniqueId = Session.getBackgroundPatientId();
			
	    AttachmentData ad = new AttachmentData();
	    ad.setData(data);
		ad.setFileName("Photo.PNG");		
		
		SmartList<AttachmentData> dataSet = new SmartList<AttachmentData>();
		dataSet.add(ad);
		
		CachedData cd = new CachedData();
		cd.markNew();
		cd.setData(dataSet);
		cd.setType(4);
		cd.setParam("PatientUniqueId", patientUniqueId);
		
		String patientPictureUniqueId = cd.getUniqueId();
		Logger.log("About to save to local storage: patientUniqueId=" + patientUniqueId + ", patientPictureUniqueId=" + patientPictureUniqueId);
		
		
		DatabaseService dataService = DatabaseService.getInstance();
		boolean saved = dataService.saveStorable(cd);
		return saved ? patientPictureUniqueId : null;
	}
	
	public static String getPatientPrefix() {
		return "3:";
	}
	
	public static String getCommunicationPrefix() {
		return "2:";
	}
	
	public static String getPatientKey(String patientDataPath) {
		return getPatientPrefix() + patientDataPath;
	}

	/**
	 * Builds "2:<patientDataPath>:<attachmentId>", e.g. "2:P1:A9"; getSearchFields uses it for
	 * type 2 entries.
	 */
	public static String getCommunicationKey(String patientDataPath, String attachmentId) {
		return getCommunicationPrefix() + patientDataPath + ":" + attachmentId;
	}
	
	public static CachedData findById(String id){
		DatabaseService dataService = DatabaseService.getInstance();
		return (CachedData) dataService.findEntity(50, id);
	}

	@Override
	public void readFields(XmlTag record) {
		type = record.getInt("Type");
		
		params = new HashMap<String, String>();
		XmlTag paramXml = record.getSingleChildNamed("Params");
		HashMap<String, String> attributeMap = paramXml.getAttributes();
		Set<String> keySet = attributeMap.keySet();
		for(String name : keySet){
			// "Type" is held in its own field, so an attribute of that name inside Params is not
			// copied into the parameter map.
			boolean ignoreValue = name.equals("Type");
			if (!ignoreValue){
				String value = attributeMap.get(name);
				params.put(name, value);
			}
		}
		readData(record);
	}
	
	@Override
	public void writeFields(XmlTag record, boolean attachment) {
		record.setInt("Type", type);
		
		XmlTag paramXml = new XmlTag("Params");
		Set<String> keySet = params.keySet();
		for(String name : keySet){
			String value = params.get(name);
			// Null parameter values are skipped, so a null passed to setParam is logged there but
			// never reaches the stored record.
			if (value != null){
				paramXml.setAttribute(name, value);
			}
		}
		record.addChildTag(paramXml);
		
		writeData(record);
	}

	@Override
	public CachedDataSummary getQuery() {
		return null;
	}

	@Override
	public String getTagName() {
		return "CachedData";
	}

	@Override
	public SmartList<String> getSearchFields() {
		SmartList<String> result = new SmartList<String>();
		
		// Type 2 uses both the CommunicationUniqueId and PatientUniqueId parameters, and type 3
		// uses only PatientUniqueId. Any other type, including the default -1, produces an empty
		// list.
		if (type == 2){
			String communicationId = params.get("CommunicationUniqueId");
			String patientPath = params.get("PatientUniqueId");
			result.add(getCommunicationKey(patientPath, communicationId));
		}
		else if (type == 3){
			String patientPath = params.get("PatientUniqueId");
			result.add(getPatientKey(patientPath));
		}
		else if (type == 4){
			String source = "4:" + params.get("PatientUniqueId");
			result.add(source);
		}
		return result;
	}

	@Override
	public void applyData(XmlTag storableXml) {
		processXml(storableXml);
	}
	
	@Override
	public XmlTag getData() {
		return toRecord(false);
	}
	
	public void setParam(String name, String value){
		if (value == null){
			AppLogger.reportMessage("Setting null value for attribute " + name);
		}
		
		params.put(name, value);
	}
	
	public void addData(AttachmentData dataPayload){
		// Replaces a null or empty list with a fresh one, so the add below always has a list to go
		// into.
		if(CollectionUtils.isNullOrEmpty(data)){
			data = new SmartList<AttachmentData>();
		}
		
		data.add(dataPayload);
	}
	
	private void writeData(XmlTag record) {
		int size = data.size();
		for (int i = 0; i < size; i++) {
			AttachmentData ad = data.get(i);
			
			XmlTag dataTag = ad.toRecord();
			record.addChildTag(dataTag);
		}
	}
	
	private void readData(XmlTag storableXml) {
		ArrayList<XmlTag> dataTags = storableXml.getChildrenNamed("Data");
		for(int i = 0; i < dataTags.size(); i++){
			XmlTag dataTag = dataTags.get(i);
			AttachmentData ad = new AttachmentData();
			ad.readFromRecord(dataTag);
			data.add(ad);
		}
	}
	
	@Override
	public ClinicalEntity newEmptyInstance() {
		return new CachedData();
	}

	public SmartList<AttachmentData> getAttachmentData() {
		return data;
	}

	public void setData(SmartList<AttachmentData> data) {
		this.data = data;
	}

	public void setType(int i) {
		this.type = i;
	}

	@Override
	public byte[] readBytes(int index) {
		// Returns null when there are no attachments or when getOrNull finds no entry at the
		// index.
		if (CollectionUtils.isNullOrEmpty(data)) {
			return null;
		} else {
			AttachmentData entry = data.getOrNull(index);
			if (entry == null) {
				return null;
			} else {
				return entry.getData();
			}
		}
	}

	@Override
	public int getRevision() {
		return 50;
	}
}
