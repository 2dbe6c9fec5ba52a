/*
 * Wraps a password field in an outlined text input layout and hands its contents out as a char
 * array. The constructor adds the field and attaches a watcher, so getPassword and getEditText
 * both rely on that field. Any edit clears the error text. setKeyboard changes the input class
 * while keeping the field's existing flags and the password variation.
 */
package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import px.mw.android.screen.widget.PxPasswordField;
import px.mw.android.screen.widget.PxTextInputLayoutWithOutline;

import app.clinical.KeyboardLayout;
import app.clinical.PasswordField;

/**
 * Wrapper for a password field
 */
public class PasswordInputLayout
  extends PxTextInputLayoutWithOutline
  implements PasswordField
{
  // The field that the password is input into
  private PxPasswordField passwordField = null;

  // -------------------------------------------------------------------------------------------

  public PasswordInputLayout(Context context)
  {
    super(context);

    addView(passwordField = new PxPasswordField(getContext()));

    passwordField.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        // Don't care
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Don't care
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Clearing on every edit means a validation error disappears as soon as the user starts
        // retyping.
        setErrorText(null);
      }
    });
  }

  // -------------------------------------------------------------------------------------------

  @Override
  public char[] getPassword()
  {
    // The password is read from the field as a char array, not as a String.
    return passwordField.getPassword();
  }

  @Override
  public boolean getPxEnabled()
  {
    return ViewUtils.isViewEnabled(this);
  }

  @Override
  public boolean getVisible()
  {
    return ViewUtils.isVisible(this);
  }

  @Override
  public void setHint(String hintText)
  {
    // The cast selects the CharSequence overload in the superclass; without it, this method would
    // call itself.
    setHint((CharSequence)hintText);
  }

  // -------------------------------------------------------------------------------------------

  public void setKeyboard(KeyboardLayout type)
  {
    // Sets the input type's class, keeping the flags the field already has and the password
    // variation of that class, so the password stays hidden
    int fieldMode = getEditText().getInputType() & InputType.TYPE_MASK_FLAGS;
    int inputClass = TextEntryField.toInputType(type) & InputType.TYPE_MASK_CLASS;
    // Only a text class keeps text; every other class maps to a number password. For example, a
    // phone class becomes TYPE_CLASS_NUMBER with TYPE_NUMBER_VARIATION_PASSWORD, plus the previous
    // flags.
    int inputType = (inputClass == InputType.TYPE_CLASS_TEXT)
        ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | fieldMode)
        : (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD | fieldMode);

    getEditText().setInputType(inputType);
  }

  @Override
  public void setPxEnabled(boolean enable)
  {
    ViewUtils.setEnabledRecursive(this,enable);
  }

  // -------------------------------------------------------------------------------------------

  @Override
  @SuppressLint("WrongConstant")
  public void setShowPasswordToggle(boolean show)
  {
    if(show)
    {
      // The password toggle end icon lets the user show or hide the typed characters.
      setEndIconMode(END_ICON_PASSWORD_TOGGLE);
    }
    else
    {
      setEndIconMode(END_ICON_NONE);
    }
  }

  @Override
  public void setVisible(boolean visible)
  {
    ViewUtils.applyVisibility(this,visible);
  }
}
