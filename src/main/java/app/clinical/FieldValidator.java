/*
 * Validation code tests the wrapped value through isEmpty and reports messages through setError or
 * setLocalisedError. isEmpty treats null as empty, checks char arrays through CollectionUtils, and
 * logs any other type, such as a String, then reports it as not empty.
 */
package app.clinical;

/**
 * Pairs a field value with the view that shows its validation error.
 */
public final class FieldValidator<T> {
	private T value = null;
	private ErrorField errorView = null;

	public static <T> FieldValidator<T> create(T value, ErrorField errorView) {
		FieldValidator<T> result = new FieldValidator<T>();
		result.value = value;
		result.errorView = errorView;
		return result;
	}

	public T getValue() {
		return value;
	}

	public boolean isEmpty() {
		if (value==null) {
			return true;
		} else if (value instanceof char[]) {
			return CollectionUtils.isNullOrEmptyChars((char[])value);
		} else {
			Logger.logWarning("Haven't got an case in PxFieldValidator.isEmpty for this type ("+value.getClass()+") so I'm assuming it's NOT empty");
			return false;
		}
	}

	public void setError(final String s) {
		// Posted to the UI thread so callers on a background thread can set the error text.
		ThreadUtils.postToUiThread(new Runnable() {
			public void run() {
				errorView.setErrorText(s);
			}
		});
	}

	public void setLocalisedError(String localisedKeyed) {
		String translation = Localizer.translateSimple(localisedKeyed);
		setError(translation);
	}
}
