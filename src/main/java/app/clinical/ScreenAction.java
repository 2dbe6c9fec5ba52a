/*
 * Action base whose final perform step only registers the action as the facade listener.
 */
package app.clinical;

public abstract class ScreenAction extends RecordAction {

	protected final void performActionImpl () {
		AppFacade.setListener(this);
	}

}
