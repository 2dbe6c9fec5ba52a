/*
 * A protocol node written under the MedicalDrawing tag. It loads and saves an icon unique id, a
 * fixed flag and a colour attribute map. The colours are delegated to MedicalDrawing's readColours
 * and writeColours, so both node types share one colour format.
 */
package app.clinical;

import java.util.HashMap;

public class MedicalDrawing2
extends ProtocolNode {
	
	private String iconUniqueId = null;
	private boolean fixed = false;
	private HashMap<String, String> attributes = null;
	
	@Override
	public void loadFields(XmlTag source) {
		iconUniqueId = source.getAttributeValue("IconUniqueId");
		fixed = source.getBooleanAttr("Fixed");
		attributes = MedicalDrawing.readColours(source);
	}	

	@Override
	public void saveFields(XmlTag target) {
		// The icon id attribute is left out when the id is empty.
		target.setStringIfNotEmpty("IconUniqueId", iconUniqueId);
		target.setYesFlag("Fixed", fixed);
        MedicalDrawing.writeColours(target, attributes); 
	}
	
	@Override
	public String getTitle() { 	return null;}
	@Override
	public String getTagName() {	return "MedicalDrawing";}
	@Override
	public boolean isRequired() {	return true;}

}
