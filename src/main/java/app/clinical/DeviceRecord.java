/*
 * Stores one device record: a unique id that defaults to "1" and the highest API message id seen.
 * getChildren describes the columns, readFrom reads them and getExtras emits the values, all in
 * the same order: unique id first, then message id. getCurrent loads the row stored under the
 * default id.
 */
package app.clinical;

import java.util.HashMap;

public class DeviceRecord
extends AbstractRecord {
	
	private static String defaultUniqueId="1";
	
	private String uniqueId = defaultUniqueId;
	/**
	 * Stays -1 until readFrom or the setter assigns a value.
	 */
	private long deviceHighestApiMessageId = -1;
	
	public static DeviceRecord getCurrent() {
		// Looks up entity type 52, the same number getRevision returns, under the default id. It
		// finds only the record whose UniqueId is still "1".
		return (DeviceRecord)DatabaseService.getInstance().findById(52, defaultUniqueId);
	}
	
	@Override
	public HashMap<String, Object> getAttributes() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("UniqueId", uniqueId);
		return result; 
	}

	@Override
	public SmartList<DataTypeInfo> getChildren() {
		SmartList<DataTypeInfo> result = new SmartList<DataTypeInfo>();
		result.add(new DataTypeInfo("UniqueId", 0, 1L, true, true));
		result.add(new DataTypeInfo("DeviceHighestApiMessageId", 6));
		return result;
	}

	@Override
	public IndexSpec getUniqueIndex() {
		IndexSpec result = new IndexSpec();
		result.addColumn("UniqueId");
		return result;
	}
	@Override
	public void readFrom(DataReader rs) throws Exception {
		uniqueId = rs.readString();
		// Read order must match getChildren and getExtras: unique id first, then message id.
		deviceHighestApiMessageId = rs.readTime();
	}
	
	public long getDeviceHighestApiMessageId() {
		return deviceHighestApiMessageId;
	}


	public void setDeviceHighestApiMessageId(long deviceHighestApiMessageId) {
		this.deviceHighestApiMessageId = deviceHighestApiMessageId;
	}

	@Override
	public SmartList<Object> getExtras() {
		SmartList<Object> values = new SmartList<Object>();
		values.add(uniqueId);
		// The long is boxed so the object list can hold it; its position matches readFrom.
		values.add(Long.valueOf(deviceHighestApiMessageId));
		return values;
	}

	@Override
	public SmartList<IndexSpec> getItems() {
		return null;
	}

	@Override
	public int getRevision() {
		return 52;
	}
}
