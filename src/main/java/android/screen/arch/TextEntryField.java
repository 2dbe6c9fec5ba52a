/*
 * A text form field around an edit text, single-line unless built as multiline, that maps keyboard
 * layouts and enter-key styles to Android input types and IME options. A keyboard change keeps the
 * existing flag bits and replaces only the class and variation. Suggestion and pattern settings
 * are refused on multiline fields with just a warning. Setting a pattern also turns word
 * suggestions off.
 */
package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxEditText;

import app.clinical.ImeAction;
import app.clinical.KeyboardLayout;
import app.clinical.Logger;
import app.clinical.NumericUtils;
import app.clinical.StringUtils;
import app.clinical.TextInputField;

@SuppressLint("ViewConstructor")
public class TextEntryField extends FieldBase<PxEditText> implements TextInputField
{
    public TextEntryField(Context context, boolean multiline)
    {
        super(context);

        // isMultiline treats any max-lines value other than 1 as multiline, so this branch is what
        // makes a field single-line for those checks.
        if (!multiline)
        {
            getEditText().setMaxLines(1);
            getEditText().setSingleLine(true);
        }
    }

    public static int toInputType(KeyboardLayout keyboard)
    {
        int inputTypeClass = InputType.TYPE_CLASS_TEXT;

        // A null keyboard throws a NullPointerException at this switch instead of reaching the
        // default case.
        switch (keyboard)
        {
            // Each case returns a complete input type. For example, URL gives TYPE_CLASS_TEXT
            // combined with TYPE_TEXT_VARIATION_URI.
            case URL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;

            case EMAIL_ADDRESS:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

            case PHONE_NUMBER:
                return InputType.TYPE_CLASS_PHONE;

            case NUMBERS:
                return InputType.TYPE_CLASS_NUMBER;

            case NUMBERS_WITH_PUNCTUATION:
            case QWERTY:
                return InputType.TYPE_CLASS_TEXT;

            default:
                Logger.logWarning("Unknown input type. Returning text.");
                return inputTypeClass;
        }
    }

    private boolean isMultiline()
    {
        return (getEditText().getMaxLines() != 1);
    }

    @Override
    public void setEnterKeyCommand(final String actionCommand, ImeAction style)
    {
        final EditText editText = getEditText();

        // A multiline box gets only a warning; the IME option and the listener are still set.
        if (editText.getMaxLines() > 1)
            Logger.logWarning("onEnterActionCommand will not work with multiline text boxes");

        // An unrecognised style leaves the current IME options unchanged, but the enter listener
        // below is still installed.
        if (style == ImeAction.SEARCH)
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        else if (style == ImeAction.GO)
            editText.setImeOptions(EditorInfo.IME_ACTION_GO);
        else if (style == ImeAction.DONE)
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        else if (style == ImeAction.SEND)
            editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        else
            Logger.logWarning("Unhandled enter key style " + style);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Every editor action, whatever its id, hides the keyboard and is reported as
                // handled by returning true; the command runs only when it is non-blank.
                ViewUtils.hideSoftInput(v);

                if (StringUtils.isBlank(actionCommand) == false)
                {
                    Fragment fragment = FragmentManager.findFragment(v);
                    PxButton.pressButton(actionCommand, v, fragment);
                }

                return true;
            }
        });
    }

    @Override
    public void clearText()
    {
        ViewUtils.hideSoftInput(getEditText());
    }

    public CharSequence getText()
    {
        return getEditText().getText();
    }

    @Override
    protected PxEditText createEditText(Context context)
    {
        return new PxEditText(context);
    }

    @Override
    public void setHintText(String value)
    {
        setHint(value);
    }

    @Override
    public void setKeyboard(KeyboardLayout keyboard)
    {
        // Flag bits such as no-suggestions survive a keyboard change, while the old class and
        // variation bits are dropped. For example, a field with TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // switched to NUMBERS becomes TYPE_CLASS_NUMBER with that flag still set.
        int inputTypeFlags = (getEditText().getInputType() & InputType.TYPE_MASK_FLAGS);
        int inputTypeClass = toInputType(keyboard);

        int inputType = inputTypeClass | inputTypeFlags;

        getEditText().setInputType(inputType);
    }

    @Override
    public void setMaximumLength(int value)
    {
        getEditText().setMaxLength(value);
    }

    @Override
    public void setSuffix(String value)
    {
        // A blank suffix, such as spaces only, is passed on as null.
        if (StringUtils.isBlank(value))
            value = null;

        getEditText().setSuffix(value);
    }

    public void setText(CharSequence value)
    {
        getEditText().setText(value);
    }

    @Override
    public void setValidRegexp(String expression)
    {
        // On multiline fields nothing changes: no filter is added and suggestions keep their
        // current setting.
        if (isMultiline())
        {
            Logger.logWarning("setValidRegexp not supported on multiline fields");
            return;
        }

        // Removing any existing PatternInputFilter first means only the newest expression filters
        // input.
        getEditText().removeFilter(PatternInputFilter.class);
        getEditText().addFilter(new PatternInputFilter(expression));

        // Suggestions are switched off whenever a pattern is set and stay off until
        // setWordSuggestionsEnabled(true) is called.
        setWordSuggestionsEnabled(false);
    }

    @Override
    public void setWordSuggestionsEnabled(boolean wordSuggestionsEnabled)
    {
        if (isMultiline())
        {
            Logger.logWarning("setWordSuggestionsEnabled not supported on multiline fields");
            return;
        }

        PxEditText editText = getEditText();

        // The no-suggestions flag follows the inverse of the argument, so passing false asks for
        // the flag to be set; the long result is cast back to int.
        editText.setInputType((int) NumericUtils.setFlags(editText.getInputType(), InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, !wordSuggestionsEnabled));
    }

    @Override
    protected String getValidationError()
    {
        return null;
    }
}
