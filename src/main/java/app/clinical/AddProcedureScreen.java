/*
 * Menu action that opens the add-procedure screen through AddProcedureScreen2.open(), offered only
 * while AccessRules.isNotOnline() holds and always reported as visible.
 */
package app.clinical;

public class AddProcedureScreen extends RecordAction 
{

	
	@Override
	protected void performActionImpl() {
		AddProcedureScreen2.open();
	}


	@Override
	public boolean isAvailable() {
		return AccessRules.isNotOnline();
	}


	@Override
	public String actionKey() {
		return "pat_add_procedure";
	}


	@Override
	public int getActionType() {
		return 39;
	}


	@Override
	public boolean isVisible() {
		return true;
	}

	public AddProcedureScreen() {
		setName("Add Procedure");
	}

}
