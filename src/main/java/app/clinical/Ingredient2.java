/*
 * Describes an ingredient record to the storage layer: its two columns, a unique index on
 * IngredientId and revision 18. It hands out the id as an attribute map and both values as a list.
 */
package app.clinical;

import java.util.HashMap;

public class Ingredient2 extends AbstractRecord {
    private String ingredientId = null;
    private String ingredientText = null;

    @Override
    public HashMap<String, Object> getAttributes() {
        // Only the id goes into the attributes; the text is returned by getExtras, next to the id.
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("IngredientId", this.ingredientId);
        return attributes;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren() {
        SmartList<DataTypeInfo> children = new SmartList<>();
        children.add(new DataTypeInfo("IngredientId", 3));
        children.add(new DataTypeInfo("IngredientText", 0, 100L, false, false));
        return children;
    }

    @Override
    public IndexSpec getUniqueIndex() {
        IndexSpec spec = new IndexSpec();
        spec.addColumn("IngredientId");
        return spec;
    }

    @Override
    public int getRevision() {
        return 18;
    }

    /**
     * Reads nothing, so both fields keep whatever values they held before.
     */
    @Override
    public void readFrom(DataReader dr) throws Exception {
    }

    @Override
    public SmartList<Object> getExtras() {
        SmartList<Object> extras = new SmartList<>();
        // The id comes first and the text second, in the same order as the two columns in
        // getChildren.
        extras.add(this.ingredientId);
        extras.add(this.ingredientText);
        return extras;
    }

    @Override
    public SmartList<IndexSpec> getItems() {
        return null;
    }
}
