/*
 * Protocol node that holds linked CTV3 codes grouped by their numeric Type, 0 to 3. loadFields
 * reads the LinkedCTV3 children into four lists, and saveFields writes them back one type at a
 * time.
 */
package app.clinical;

import java.util.ArrayList;

public class ViewBody extends ReadCodedEntry {
	/**
	 * These lists stay null until loadLinkedCodes creates them.
	 */
	private SmartList<String> typeZeroValues = null;
	private SmartList<String> typeOneValues = null;
	private SmartList<String> typeTwoValues = null;
	private SmartList<String> typeThreeValues = null;

	private void loadLinkedCodes(XmlTag e) {
		// Each load replaces all four lists, so repeated loads do not accumulate codes.
		this.typeZeroValues = new SmartList<String>();
		this.typeOneValues = new SmartList<String>();
		this.typeTwoValues = new SmartList<String>();
		this.typeThreeValues = new SmartList<String>();

		ArrayList<XmlTag> entries = e.getChildrenNamed("LinkedCTV3");
		int c = entries.size();
		for (int i = 0; i < c; i++) {
			XmlTag entry = entries.get(i);
			long type = entry.getLong("Type");
			String ctv3 = entry.getValue();
			if (type == 0) {
				this.typeZeroValues.add(ctv3);
			} else if (type == 1) {
				this.typeOneValues.add(ctv3);
			} else if (type == 2) {
				this.typeTwoValues.add(ctv3);
			} else if (type == 3) {
				this.typeThreeValues.add(ctv3);
			} else {
				// A code with any other type is logged and dropped, so saveFields will not write
				// it back.
				AppLogger.reportMessage("Unexpected type " + type);
			}
		}
	}

	private void saveLinkedCodes(SmartList<String> list, long type, XmlTag e) {
		int c = list.size();
		for (int i = 0; i < c; i++) {
			String ctv3 = list.get(i);
			// Each code is written as an element value with a Type attribute. Output is grouped by
			// type, so the original order of mixed types is not kept.
			XmlTag entry = new XmlTag("LinkedCTV3", ctv3);
			entry.setLong("Type", type);
			e.addChildTag(entry);
		}
	}

	@Override
	public void loadFields(XmlTag xmlin) {
		loadLinkedCodes(xmlin);
	}

	@Override
	public void saveFields(XmlTag xmlin) {
		saveLinkedCodes(this.typeZeroValues, 0, xmlin);
		saveLinkedCodes(this.typeOneValues, 1, xmlin);
		saveLinkedCodes(this.typeTwoValues, 2, xmlin);
		saveLinkedCodes(this.typeThreeValues, 3, xmlin);
	}

	@Override
	public String getTagName() {
		return "ViewBody";
	}

	@Override
	public boolean isRequired() {
		// Always required, so containers never treat this node as unsupported.
		return true;
	}
}
