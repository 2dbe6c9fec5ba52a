/*
 * Models the stored record that holds the signed-in user's unique id as its single string column.
 * getCurrentUserId loads the records stored under type 2, which is also the revision this class
 * reports, and returns the id of the first one. readFrom, getAttributes, getExtras and getChildren
 * each describe that same column, so adding a field means changing all four together.
 */
package app.clinical;

import java.util.HashMap;

final public class CurrentUser extends AbstractRecord
{
    private String userUniqueId = null;


    public static String getCurrentUserId()
    {
        // Looks up type 2 to match getRevision, so changing the revision also means changing this
        // lookup.
        CurrentUser user = (CurrentUser)DatabaseService.getInstance().loadAll(2).first();
        return user.getUserUniqueId();
    }
    @Override
    public HashMap<String, Object> getAttributes()
    {
        HashMap<String, Object> ret = new HashMap<String, Object>();

        ret.put("UserUniqueId", userUniqueId);

        return ret;
    }



    @Override
    public SmartList<DataTypeInfo> getChildren()
    {
        SmartList<DataTypeInfo> ret = new SmartList<DataTypeInfo>();

        ret.add(new DataTypeInfo("UserUniqueId", 0, 16L, false, true));

        return ret;
    }



    @Override
    public void readFrom(DataReader reader) throws Exception
    {
        userUniqueId = reader.readString();
    }



    @Override
    public int getRevision()
    {
        return 2;
    }



    public String getUserUniqueId()
    {
        return userUniqueId;
    }

    public void setUserUniqueId(String userUniqueId)
    {
        this.userUniqueId = userUniqueId;
    }




    @Override
    public SmartList<Object> getExtras()
    {
        SmartList<Object> ret = new SmartList<Object>();

        ret.add(userUniqueId);

        return ret;
    }



    @Override
    public SmartList<ChildLink> getItems()
    {
        return null;
    }


    @Override
    public ChildLink getUniqueIndex()
    {
        return null;
    }


}
