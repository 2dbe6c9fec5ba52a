/*
 * Describes one record with a Read code string and a numeric concept id, both filled by readFrom
 * from a DataReader. The same two values come back as a two-column description, a unique index on
 * the code column, and an ordered extras list, while the attribute map holds only the code.
 */
package app.clinical;

import java.util.HashMap;

public final class Ctv3Code extends AbstractRecord
{
    private String code = null;
    private long sctId = -1L;

    @Override
    public HashMap<String, Object> getAttributes() {
	HashMap<String, Object> result = new HashMap<String, Object>();
	result.put("Ctv3Code", code);
	return result;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren() {
	SmartList<DataTypeInfo> result = new SmartList<DataTypeInfo>();
	result.add(new DataTypeInfo("Ctv3Code", 0, 50L, false, true));
	result.add(new DataTypeInfo("SctConceptId", 6));
	return result;
    }

    @Override
    public ChildLink getUniqueIndex() {
	ChildLink result = new ChildLink();
	// Only the code column forms the unique index, so two records with the same code and different
	// concept ids count as duplicates.
	result.addColumn("Ctv3Code");
	return result;
    }

    @Override
    public void readFrom(DataReader reader) throws Exception {
	// Values are taken from the reader in a fixed order, code first and concept id second, so
	// swapping these lines changes which value lands in which field.
	this.code = reader.readString();
	this.sctId = reader.readTime();
    }

    @Override
    public SmartList<Object> getExtras() {
	SmartList<Object> result = new SmartList<Object>();
	result.add(this.code);
	// Extras keep the same order as the columns in getChildren: the code, then the concept id
	// boxed as a Long.
	result.add(Long.valueOf(this.sctId));
	return result;
    }

    @Override
    public SmartList<ChildLink> getItems() {
	return null;
    }

    @Override
    public int getRevision() {
	return 109;
    }
}
