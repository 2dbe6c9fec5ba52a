/*
 * Per-user stored record of a key type, with a unique index on user id, stored under revision 88.
 * createIfMissing stores type 3 when the username buffer carries a title and 1 otherwise.
 * forceKeyType sets 3 on an existing or new record, and getKeyType reads the type back, defaulting
 * to 1. getChildren, getExtras and readFrom all handle the three columns in the same order.
 */
package app.clinical;

import java.util.HashMap;

public final class UserKeyPreference extends AbstractRecord {
    private String userId;
    private DateTime dtCreation;
    private int keyType;

    public static void createIfMissing(SecureTextBuffer username) {
        String userId = username.getText();
        // An existing record is left untouched, so a later change of title doesn't alter its type;
        // forceKeyType is the way to change it.
        if (DatabaseService.getInstance().findByKey(88, userId) == null) {
            int type = hasOverride(username) ? 3 : 1;
            UserKeyPreference preference = new UserKeyPreference();
            preference.setUserId(userId);
            preference.setKeyType(type);
            DatabaseService.getInstance().saveStorable(preference);
        }
    }

    public static int getCurrentKeyType() {
        return getKeyType(AppState.getUsername());
    }

    public static int getKeyType(String username) {
        // Opens the device database before the lookup. A user without a record gets 1, the same
        // type createIfMissing picks without a title.
        LogonManager2.openDeviceDb();
        UserKeyPreference preference = (UserKeyPreference) DatabaseService.getInstance().findByKey(88, username);
        return (preference != null) ? preference.getKeyTypeValue() : 1;
    }

    private static boolean hasOverride(SecureTextBuffer username) {
        return !StringUtils.isNullOrEmpty(username.getTitle());
    }

    /**
     * Unlike createIfMissing, this overwrites the type of an existing record.
     */
    public static void forceKeyType(String userId) {
        UserKeyPreference preference = (UserKeyPreference) DatabaseService.getInstance().findByKey(88, userId);
        if (preference == null) {
            preference = new UserKeyPreference();
            preference.setUserId(userId);
        }
        preference.setKeyType(3);
        DatabaseService.getInstance().saveStorable(preference);
    }

    public UserKeyPreference() {
        this.userId = null;
        this.dtCreation = DateTime.create();
        // -1 means not yet set; both static creators set a type before saving.
        this.keyType = -1;
    }

    public HashMap<String, Object> getAttributes() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("UserId", this.userId);
        return result;
    }

    public SmartList<DataTypeInfo> getChildren() {
        SmartList<DataTypeInfo> result = new SmartList<DataTypeInfo>();
        result.add(new DataTypeInfo("UserId", (byte) 0, 255L, false, false));
        result.add(new DataTypeInfo("DtCreation", (byte) 4));
        result.add(new DataTypeInfo("KeyType", (byte) 3));
        return result;
    }

    public IndexSpec getUniqueIndex() {
        IndexSpec spec = new IndexSpec();
        spec.addColumn("UserId");
        return spec;
    }

    public SmartList<IndexSpec> getItems() {
        return null;
    }

    public int getRevision() {
        return 88;
    }

    /**
     * Reads in the column order getChildren declares and getExtras writes: user id, creation date,
     * key type.
     */
    public void readFrom(DataReader reader) throws Exception {
        this.userId = reader.readString();
        this.dtCreation = reader.readDate();
        this.keyType = reader.readInt();
    }

    public int getKeyTypeValue() {
        return this.keyType;
    }

    public SmartList<Object> getExtras() {
        SmartList<Object> result = new SmartList<Object>();
        result.add(this.userId);
        result.add(this.dtCreation);
        result.add(this.keyType);
        return result;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
