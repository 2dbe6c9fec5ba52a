/*
 * Decimal entry field built on PickerBase. It parses its text to a Double and formats values with
 * decimalPlaces digits using an English locale. The number of places can be set directly or taken
 * from the number validator for a read code.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import java.util.Locale;

import tpp.Log;
import tpp.NumberFormatter;
import tpp.NumberValidator;
import tpp.ReadCode;

/**
 * Signed decimal entry box that formats values with a set number of decimal places.
 */
public class PxEditDouble extends PickerBase<Double> {

    /**
     * Starts at 1 and is left unchanged when a read code has no validator.
     */
    private int decimalPlaces = 1;
    

	public PxEditDouble(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The flags allow a sign and a decimal point on the number keypad.
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

	public PxEditDouble(Context context) {
	    super(context);
	    setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

    @Override
    public Double getTextAsData() {
        String s = getTextAsString();
        try {
            // Text that Double.valueOf cannot parse, such as an empty field or a lone minus sign,
            // gives null.
            return Double.valueOf(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public String formatValue(Double value) {
        if (value == null) return "";
        // The locale is fixed to English rather than taken from the device.
        return NumberFormatter.format(false, decimalPlaces, value, Locale.ENGLISH);
    }
    
    public void setDecimalPlacesFromReadCode(ReadCode readCode) {
        String code = readCode.getCode();
        NumberValidator v = NumberValidator.forCode(code);
        // Without a validator for the code, the current number of places is kept and a warning is
        // logged.
        if (v == null) {
            Log.warn("No number validator for code [" + code + "]. Will use " + decimalPlaces + "dp instead.");
        } else {
            setDecimalPlaces(v.getDecimalPlaces());
        }
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }
}
