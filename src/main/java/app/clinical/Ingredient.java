/*
 * A stored record pairing a code string with a numeric ingredient id; a new record has a null code
 * and an id of -1. getAttributes, getChildren and getExtras all name the two columns in the same
 * order, Code then IngredientId. The unique index spans both columns.
 */
package app.clinical;

import java.util.HashMap;

public class Ingredient extends AbstractRecord {
    private String code;
    private int ingredientId;

    public Ingredient() {
        code = null;
        ingredientId = -1;
    }

    @Override
    public HashMap<String, Object> getAttributes() {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("Code", code);
        fields.put("IngredientId", ingredientId);
        return fields;
    }

    @Override
    public void readFrom(DataReader reader) throws Exception {
    }

    @Override
    public SmartList<DataTypeInfo> getChildren() {
        SmartList<DataTypeInfo> fields = new SmartList<DataTypeInfo>();
        // The column descriptions follow the same Code-then-IngredientId order as the values in
        // getExtras.
        fields.add(new DataTypeInfo("Code", 0, 50L, false, true));
        fields.add(new DataTypeInfo("IngredientId", 3));
        return fields;
    }

    @Override
    public SmartList<Object> getExtras() {
        SmartList<Object> extras = new SmartList<Object>();
        extras.add(code);
        extras.add(ingredientId);
        return extras;
    }

    @Override
    public IndexSpec getUniqueIndex() {
        IndexSpec spec = new IndexSpec();
        spec.addColumn("Code");
        // The index covers both columns, so one code may appear under several ingredient ids.
        spec.addColumn("IngredientId");
        return spec;
    }

    @Override
    public SmartList<IndexSpec> getItems() {
        // No indexes are declared beyond the unique one; this returns null rather than an empty
        // list.
        return null;
    }

    @Override
    public int getRevision() {
        return 30;
    }
}
