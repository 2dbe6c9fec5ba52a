/*
 * Contract for a text entry widget that is also a view item, a data-connect component and an error
 * field. Besides clearing text and requesting focus, it sets the keyboard, maximum length,
 * validation regex, word suggestions and suffix. It also sets hint and helper text, the required
 * flag, and the action commands for the field and the enter key.
 */
package app.clinical;

/**
 * Through DataConnectComponent an implementation must also provide the source object and property
 * binding, listeners, and the load and push methods for its data.
 */
public interface TextInputField extends ViewItem, DataConnectComponent, ErrorField
{

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Reset all content
   */
  void clearText();

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Set focus to the text field
   */
  boolean requestFocus();

  //----------------------------------------------------------------------------------------------------------------------

  void setActionCommand( final String actionCode );

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Set the help text for the field
   */
  void setHelperText( CharSequence str );

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Set the hint text for the field
   */
  void setHintText( String strHint );

  //----------------------------------------------------------------------------------------------------------------------

  void setKeyboard( KeyboardLayout keyboard );

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Mark this field as being required.
   */
  void setMandatory( boolean b );

  //----------------------------------------------------------------------------------------------------------------------

  void setMaximumLength( int length );

  //----------------------------------------------------------------------------------------------------------------------

  void setSuffix( String suffix );

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Set the regex to validate input against
   */
  void setValidRegexp( String str );

  //----------------------------------------------------------------------------------------------------------------------

  /**
   * Enable or disable word suggestions.
   */
  void setWordSuggestionsEnabled( boolean b );

  //----------------------------------------------------------------------------------------------------------------------

  public void setEnterKeyCommand( final String actionCommand, final ImeAction style );

  //----------------------------------------------------------------------------------------------------------------------

}
