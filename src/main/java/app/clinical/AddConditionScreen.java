/*
 * Menu action named "Add Condition" that, when performed, opens the add-condition screen with a
 * null argument. It reports identifier "pat_add_condition" and action type 25, and it is always
 * visible.
 */
package app.clinical;

/**
 * Menu action that opens the add condition screen.
 */
public class AddConditionScreen extends RecordAction {
    public AddConditionScreen() {
        super();
        setName("Add Condition");
    }

    @Override
    protected void performActionImpl() {
        AddConditionScreen2.openAddCondition(null);
    }

    @Override
    public String getIdentifier() {
        return "pat_add_condition";
    }

    @Override
    public int getActionType() {
        return 25;
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}
