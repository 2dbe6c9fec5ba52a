/*
 * Background job that loads every stored object and deletes, in one batch, each object whose
 * version differs from the count StoredObject.countVersions gives for its type.
 */
package app.clinical;

import java.util.ArrayList;

public final class UnusedObjectCleanupTask extends BaseJob
{

  @Override
  public int execute()
  {
    ArrayList<StoredObject> objects = StoredObject.loadAll();
    final SmartList<StoredObject> deletable = new SmartList<StoredObject>();

    int sz = objects.size();

    for( int i = 0; i < sz; ++i )
    {
      StoredObject o = objects.get( i );
      int t = o.getObjectType();
      int v = o.getObjectVersion();

      int count = StoredObject.countVersions( t, false );
      // Example: if countVersions returns 3 for a type, objects of that type with version 3 stay,
      // while versions 1 and 2 are queued for deletion.
      if( count != v )
        deletable.add( o );
    }

    // Deletion happens in a single call and only when at least one object qualifies.
    if( !CollectionUtils.isNullOrEmpty( deletable ) )
      DatabaseService.getInstance().deleteAll( deletable );

    // Returns 0 on every path through this method.
    return 0;
  }

  @Override
  public int getJobId()
  {
    return 114;
  }

  @Override
  public boolean isRetryable()
  {
    return true;
  }

  @Override
  public String getDescription()
  {
    return "Deleting unused stored objects";
  }
}
