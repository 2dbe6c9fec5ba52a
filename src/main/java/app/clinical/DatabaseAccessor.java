/*
 * Process-wide single instance that forwards each lookup to one DataAccess held in the database
 * field. That field starts null and only setDatabase changes it, so setDatabase must run before
 * any finder is called. getDatabase returns whatever has been set, null included.
 */
package app.clinical;

import java.util.List;

public final class DatabaseAccessor {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static DatabaseAccessor instance = new DatabaseAccessor();
    private DataAccess database = null;

    private DatabaseAccessor() {
    }

    public static DataAccess getDatabase() {
        return getInstance().database;
    }

    public static DatabaseAccessor getInstance() {
        return instance;
    }

    public RootNodeSource findRange(long prefixLo, long prefixHi) {
        return this.database.getRange(prefixLo, prefixHi);
    }

    public TreeNode getConnection() {
        return this.database.getContext();
    }

    public List<? extends ShortCodeProvider> findChildren(ShortCodeProvider parent) {
        return this.database.getChildren(parent);
    }

    public ShortCodeProvider findByIndex(int index) {
        return this.database.getItemAt(index);
    }

    public WidgetCollection findByName(String name) {
        return this.database.findByName(name);
    }

    public List<Object>  findByIds(List<Long> ids) {
        return this.database.resolveIds(ids);
    }

    public void setDatabase(DataAccess dataAccess) {
        this.database = dataAccess;
    }

}
