/*
 * Gives each trend direction the arrow character used to display it; UNDEFINED has an empty symbol
 * so no arrow shows.
 */
package app.clinical;

public enum TrendDirection {
	UNDEFINED(""),
	// 2193 = down arrow
	DECREASING(String.valueOf((char) 0x2193)),
	// 2191 = up arrow
	INCREASING(String.valueOf((char) 0x2191)),
	// 2192 = right arrow
	CONSTANT(String.valueOf((char) 0x2192));

	private final String symbol;

	private TrendDirection(String shape) {
		this.symbol = shape;
	}

	public String getSymbol() {
		return symbol;
	}
}
