package android.screen.arch;

import android.content.Context;
import android.text.InputType;

import px.mw.android.screen.widget.LongEditText;

import app.clinical.NumberFieldValidator;

/**
 * An EditText that validates long fields, prints 9223372036854775807 as an empty
 * string, and returns a blank field as 9223372036854775807 using getTextAsData().
 */
@SuppressWarnings("WeakerAccess")
class LongEditField extends LongEditText
{
  // Ranges for validation
  private long minimum = 0;
  /**
   * By default the range is zero up to Long.MAX_VALUE, the same value used for a blank field.
   */
  private long maximum = Long.MAX_VALUE;

  public LongEditField(Context context)
  {
    super(context);
  }

  @Override
  public String formatText(Long value)
  {
    // Long.MAX_VALUE stands for "no value", so it prints as blank. A blank field then reads back
    // as Long.MAX_VALUE in getTextAsData() and prints blank again. The null check comes first
    // because comparing a null Long to a long would unbox it and throw.
    if(value!=null && value==Long.MAX_VALUE)
    {
      return "";
    }
    else
    {
      return super.formatText(value);
    }
  }

  // Returns the text validated against the minimum and maximum
  public String getClampedText()
  {
    return NumberFieldValidator.validate(getTextAsString(),minimum,maximum,0,0);
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
  }

  // Upper bound for the number
  public void setMaximum(long max)
  {
    maximum = max;
  }

  // Lower bound for the number
  public void setMinimum(long min)
  {
    minimum = min;

    // If the minimum number is a negative, allow the user to input
    // negative numbers
    if(min<0)
    {
      // setInputType replaces the whole input type, so each call to setMinimum() decides the
      // signed flag on its own.
      setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
    else
    {
      setInputType(InputType.TYPE_CLASS_NUMBER);
    }
  }

  // Returns the text in the field if the text can be read as a number
  @Override
  public Long getTextAsData()
  {
    // A null from the superclass becomes Long.MAX_VALUE, so this method never returns null.
    Long value = super.getTextAsData();

    if(value == null)
    {
      // A blank field is represented as the maximum value
      value = Long.MAX_VALUE;
    }

    return value;
  }
}
