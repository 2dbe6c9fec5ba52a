/*
 * Describes a record holding a single database version number, read as one int from a DataReader.
 * The number is exposed as the only attribute, the only column, the unique index and the only
 * extra value.
 */
package app.clinical;

import java.util.HashMap;

public final class DatabaseVersion extends AbstractRecord
{
    /**
     * Stays -1 until readFrom runs, so getAttributes and getExtras report -1 for a record that was
     * never read.
     */
    private int version = -1;

    @Override
    public HashMap<String, Object> getAttributes() {
	HashMap<String, Object> result = new HashMap<String, Object>();
	result.put("DatabaseVersionNumber", Integer.valueOf(version));
	return result;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren() {
	return new SmartList<DataTypeInfo>(new DataTypeInfo("DatabaseVersionNumber", 3));
    }

    @Override
    public ChildLink getUniqueIndex() {
	ChildLink result = new ChildLink();
	result.addColumn("DatabaseVersionNumber");
	return result;
    }

    @Override
    public void readFrom(DataReader reader) throws Exception {
	this.version = reader.readInt();
    }

    @Override
    public SmartList<Object> getExtras() {
	SmartList<Object> result = new SmartList<>();
	result.add(Integer.valueOf(this.version));
	return result;
    }

    @Override
    public SmartList<ChildLink> getItems() {
	return null;
    }

    @Override
    public int getRevision() {
	return 53;
    }
}
