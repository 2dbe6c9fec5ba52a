/*
 * A Material text input that masks its contents as a password, returns the text NFKC-normalized as
 * a char array, and shows validation errors either on an enclosing layout or on itself.
 * getFieldValidator reads the value through getPassword, so validators see the normalized form.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.preference.R;

import com.google.android.material.textfield.TextInputEditText;

import px.mw.android.screen.util.ViewUtils;

import app.clinical.AppLogger;
import app.clinical.ErrorField;
import app.clinical.FieldValidator;

public class PxPasswordField extends TextInputEditText implements app.clinical.ErrorField {

	public PxPasswordField(final Context context) {
		this(context, null);
	}

	public PxPasswordField(final Context context, final AttributeSet attrs) {
		this(context, attrs, R.attr.editTextStyle);
	}

	public PxPasswordField(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The password variation only applies together with the text class, so the two flags are
		// combined with a bitwise OR.
		this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		// Use the same typeface as a PxEditText
		final PxEditText existing = new PxEditText(context, attrs, defStyleAttr);
		// The temporary PxEditText gets the same attributes and style so that it resolves the same
		// typeface, and it is discarded once its typeface has been read.
		this.setTypeface(existing.getTypeface());		
	}

    public FieldValidator<char[]> getFieldValidator() {
        return FieldValidator.create(this.getPassword(), this);
    }

    public char[] getPassword() {
        final String pass = this.getText().toString();
        // This check only decides whether to log; normalization below runs either way. For
        // example, a full-width letter folds to its plain form, so the same typed password always
        // yields the same characters.
        if (!java.text.Normalizer.isNormalized(pass, java.text.Normalizer.Form.NFKC)) {
            AppLogger.logInfo("Normalizing password");
        }
        return java.text.Normalizer.normalize(pass, java.text.Normalizer.Form.NFKC).toCharArray();
    }

	@Override
	public void setErrorText(final String text) {
		// When ViewUtils reports that an ancestor took the message, the field's own error is
		// skipped so the text is not shown twice.
		if(ViewUtils.setErrorOnAncestor(this, text)) {
			return;
		}		
		this.setError(text);
	}

}
