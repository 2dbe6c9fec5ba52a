/*
 * Holds a labelled point with a radius, stored as the x, y, r and c attributes of a Point tag;
 * values stay -1 and null until readFrom runs.
 */
package app.clinical;

public class PointData {
	private int xCoordinate = -1;
	private int yCoordinate = -1;
	private int radius = -1;
	private String label = null;

	public void readFrom(XmlTag point) {
		xCoordinate = point.getInt("x");
		yCoordinate = point.getInt("y");
		radius = point.getInt("r");
		label = point.getAttributeValue("c");
	}

	public XmlTag toRecord() {
		XmlTag point = new XmlTag("Point");
		point.setInt("x", xCoordinate);
		point.setInt("y", yCoordinate);
		point.setInt("r", radius);
		point.setAttribute("c", label);

		return point;
	}
}
