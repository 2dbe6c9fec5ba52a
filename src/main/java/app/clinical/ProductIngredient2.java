/*
 * A record linking a product id to an ingredient id, plus an ingredient group id, for database
 * storage. getChildren declares three typed columns, and getExtras supplies their values. getItems
 * declares one index over ProductId and IngredientId.
 */
package app.clinical;

import java.util.HashMap;

public class ProductIngredient2 extends AbstractRecord {
    private long productId = -1;
    private int ingredientId = -1;
    private int ingredientXGroupId = -1;

    /**
     * Only ProductId and IngredientId are reported in this map. IngredientXGroupId appears in
     * getChildren and getExtras but not here.
     */
    @Override
    public HashMap<String, Object> getAttributes() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("ProductId", Long.valueOf(this.productId));
        hashMap.put("IngredientId", Integer.valueOf(this.ingredientId));
        return hashMap;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren() {
        SmartList<DataTypeInfo> smartList = new SmartList<>();
        smartList.add(new DataTypeInfo("ProductId", 6));
        smartList.add(new DataTypeInfo("IngredientId", 3));
        smartList.add(new DataTypeInfo("IngredientXGroupId", 3));
        return smartList;
    }

    /**
     * Values must stay in the same order as the columns in getChildren: the long product id, then
     * the two int ids.
     */
    @Override
    public SmartList<Object> getExtras() {
        SmartList<Object> smartList = new SmartList<>();
        smartList.add(Long.valueOf(this.productId));
        smartList.add(Integer.valueOf(this.ingredientId));
        smartList.add(Integer.valueOf(this.ingredientXGroupId));
        return smartList;
    }

    @Override
    public SmartList<IndexSpec> getItems() {
        IndexSpec indexSpec = new IndexSpec();
        indexSpec.addColumn("ProductId");
        indexSpec.addColumn("IngredientId");
        SmartList<IndexSpec> smartList = new SmartList<>();
        smartList.add(indexSpec);
        return smartList;
    }

    /**
     * Returns null, so no unique index is declared. The ProductId/IngredientId index from getItems
     * is the only one.
     */
    @Override
    public IndexSpec getUniqueIndex() {
        return null;
    }

    @Override
    public int getRevision() {
        return 23;
    }

    @Override
    public void readFrom(DataReader dataReader) throws Exception {
    }
}
