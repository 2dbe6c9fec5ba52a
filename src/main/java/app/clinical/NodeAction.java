/*
 * A flow step that runs a registered action. readBody loads the action type and parameters, and
 * apply looks the action up, performs it and starts the queue's next item.
 */
package app.clinical;

public class NodeAction extends FlowNode {
	private int actionType = -1;
	private JsonObject actionParams = null;

	@Override
	public void apply(CommandQueue queue) {
		RecordAction result = ActionRegistry.findByKeyWithParams(actionType, actionParams);
		result.performAction();
		queue.startNext();
		
		// Blocking actions also ask the queue to re-check its state, after startNext has run.
		if (result.isBlocking()){
			queue.checkState();
		}
	}
	
	@Override
	protected void readBody(XmlTag store) {
		actionType = store.getInt("ActionType");
		actionParams = store.getFraction("ActionParams");
	}

	@Override
	protected void writeBody(XmlTag store) {
		store.setInt("ActionType", actionType);
		store.setRatio("ActionParams", actionParams);
	}

	@Override
	public String getTagName() {
		return "NodeAction";
	}
}
