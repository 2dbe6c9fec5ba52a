package app.clinical;

public class CalculatorFactoryProvider implements FactoryProvider2 {

	@Override
	public RecordConverter factory() {
		// A new CodeConverter is created on every call.
		return new CodeConverter();
	}

}
