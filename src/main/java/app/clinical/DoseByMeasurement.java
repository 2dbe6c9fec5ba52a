/*
 * Holds one dose-by-measurement entry: a code, a description and a list of dose ranges, loaded
 * from and saved to XML. load appends a DoseRange for each "DoseMeasurementRange" child, and save
 * writes a new "DoseByMeasurement" child under the given tag, with each range writing itself into
 * it.
 */
package app.clinical;

import java.util.ArrayList;

public class DoseByMeasurement {
	private static String codeKey = "Code";
	private static String descKey = "Desc";

	private String code = "";
	private String desc = "";

	private SmartList<DoseRange> doseRanges;

	public DoseByMeasurement() {
		doseRanges = new SmartList<>();
	}

	public String getDesc() {
		return desc;
	}

	public void load(XmlTag root) {
		code = root.getAttributeValue(codeKey);
		desc = root.getAttributeValue(descKey);

		// Ranges are appended without clearing the list, so loading twice into one object keeps
		// both sets.
		ArrayList ranges = root.getChildrenNamed("DoseMeasurementRange");
		for (int i = 0; i < ranges.size(); i++) {
			XmlTag range = (XmlTag)ranges.get(i);
			DoseRange doseRange = new DoseRange();
			doseRange.readFrom(range);
			doseRanges.add(doseRange);
		}
	}

	public void save(XmlTag root) {
		// A new child tag is created and added to root, not written into root itself.
		XmlTag br = new XmlTag("DoseByMeasurement");
		root.addChildTag(br);
		br.setAttribute(codeKey, code);
		br.setAttribute(descKey, desc);

		for (int i = 0; i < doseRanges.size(); i++) {
			DoseRange range = doseRanges.get(i);
			range.writeTo(br);
		}
	}
}
