/*
 * A data-connected component whose helper text can be set as any character sequence.
 */
package app.clinical;

public interface HelperTextView extends DataConnectComponent
{
  void setHelperText(CharSequence helperText);
}
