/*
 * Describes the storage shape of a product-to-ingredient link record: three numeric columns with
 * their names, type tags and values, plus a unique index. getAttributes, getChildren and getExtras
 * list the columns in one order, ProductId, IngredientId, IngredientBaseId, each giving another
 * view of the same row.
 */
package app.clinical;

import java.util.HashMap;

public class ProductIngredient extends AbstractRecord
{
  private long productId = -1L;
  private int ingredientId = -1;
  private int ingredientBaseId = -1;

  @Override
  public HashMap<String, Object> getAttributes()
  {
    HashMap map = new HashMap();
    map.put("ProductId", this.productId);
    map.put("IngredientId", this.ingredientId);
    map.put("IngredientBaseId", this.ingredientBaseId);
    return map;
  }

  @Override
  public SmartList<DataTypeInfo> getChildren()
  {
    SmartList types = new SmartList();
    types.add(new DataTypeInfo("ProductId", (byte)6));
    types.add(new DataTypeInfo("IngredientId", (byte)3));
    types.add(new DataTypeInfo("IngredientBaseId", (byte)3));
    return types;
  }

  /**
   * Uniqueness covers product and ingredient only, so two rows differing just in IngredientBaseId
   * collide.
   */
  @Override
  public IndexSpec getUniqueIndex()
  {
    IndexSpec index = new IndexSpec();
    index.addField("ProductId");
    index.addField("IngredientId");
    return index;
  }

  @Override
  public SmartList<Object> getExtras()
  {
    SmartList values = new SmartList();
    values.add(productId);
    values.add(ingredientId);
    values.add(ingredientBaseId);
    return values;
  }

  @Override
  public SmartList<IndexSpec> getItems() {
    return null;
  }

  @Override
  public void readFrom(DataReader reader) throws Exception
  {
  }

  @Override
  public int getRevision()
  {
    return 22;
  }
}
