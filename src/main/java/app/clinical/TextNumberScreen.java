/*
 * Minimal screen with a text input and an integer input, bound by property name to the text and
 * number fields, which start empty and at zero.
 */
package app.clinical;

class TextNumberScreen extends Screen {

	private String text = "";
	private long number = 0L;
	
	public TextNumberScreen() {
		super();
		setTitle("Text");
	}
	
	public long getNumber() { return number; }
	public String getText() { return text; }
	
	public void setNumber(long number) { this.number = number; }	
	public void setText(String text) { this.text = text; }	

	@Override
	protected ViewItem createLayout() {
		RowWrapper panel = createPanel(LayoutContainer.Orientation.VERTICAL);
		
		TextInputField textInput = panel.addChild(createToggle(true));
		textInput.setSourceProperty("Text");
		
		LongEditApi numberInput = panel.addChild(createIntegerInput());
		numberInput.setSourceProperty("Number");
		
		return panel;
	}
	
}
