package app.clinical;

import app.clinical.LayoutContainer.Orientation;
import app.clinical.TextDisplayable.Emphasis;

/**
* The ButtonPanel is a layout holding a single button that performs a record action when pressed.
* The panel is hidden when the action is not available.
*/
public class ButtonPanel extends AbstractCompoundWidget{

	private Emphasis actionListener = null;
	private RecordAction handler = null;
	private TextDisplayable button = null;
	
	/**
	 * Both fields are assigned before initLayout, because createLayout reads the handler's name
	 * and the emphasis. handler must not be null.
	 */
	public ButtonPanel(Screen screen, Emphasis actionListener, RecordAction handler) {
		super(screen);
		
		this.actionListener = actionListener;
		this.handler = handler;
		
		initLayout();
	}

	@Override
	public boolean onButtonPressed(String action) {
		// Must match the command set on the button in createLayout.
		if(action.equals("PerformAction")){
			handler.performAction();
			return true;
		}
		return false;
	}

	@Override
	protected ActionContainer createLayout(Screen context) {
		LayoutContainer panel = context.createHorizontalPanel(Orientation.VERTICAL);
		
		this.button = context.createButtonTx(this.actionListener, "");
		
		String name = handler.getName();
		this.button.setText(name);
		this.button.setActionCommand("PerformAction");
		
		panel.addChild(this.button);
		
		return panel;
	}
	
	@Override
	public void init(){
		super.init();
			
		// Availability is read from the handler when init runs, so the panel hides itself when the
		// action is not available (the handlers given here override isAvailable).
		boolean allowed = this.handler.isAvailable();
		setVisible(allowed);
	}
}
