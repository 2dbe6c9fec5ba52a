/*
 * Factory that returns a new CodeConverter as the RecordConverter on each call.
 */
package app.clinical;

public class CalculatorFactoryProvider implements RecordConverterFactory {

	@Override
	public RecordConverter factory() {
		return new CodeConverter();
	}

}
