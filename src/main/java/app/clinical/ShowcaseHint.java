/*
 * Holds a showcase hint: the object it targets, a title, body text, a highlighted flag and a list
 * index that is -1 when none is given. There are no setters, so the values are fixed by a
 * constructor. The full constructor stores everything and then validates the target. Validation
 * only logs warnings for targets that may not get a highlighted background on iOS; it never
 * rejects them.
 */
package app.clinical;

public final class ShowcaseHint
{

  //----------------------------------------------------------------------------------------------------------------------

  private String title = "";
  private Object target = null;
  private String text = "";
  private boolean highlighted = false;
  private int index = -1;

  //----------------------------------------------------------------------------------------------------------------------

  public ShowcaseHint( Object target, String caption, String contents, boolean highlighted )
  {
    // Delegates to the full constructor with index -1.
    this( target, caption, contents, highlighted, -1 );
  }

  //----------------------------------------------------------------------------------------------------------------------

  private void validateTarget( Object target )
  {
    // Warn when the target is unlikely to get a highlighted background on iOS
    if( target instanceof StyledText )
    {
      Logger.logWarning( "Trying to add a showcase on a label, but it won't look right on iOS (the background won't be highlighted)" );
    }
    else if( target instanceof ListView2 )
    {
      ListAdapter adapter = ( (ListView2) target ).getListAdapter();
      Screen screen = adapter.getScreen();
      // For a list view the adapter builds a fresh row layout at the stored index, -1 by default,
      // just for this check. The warning is logged only when that layout does not need a patient
      // and the row has no swipe action.
      if( !Screen.needsPatient( screen, adapter.createLayout( screen, index ) ) && adapter.getSwipeAction( index ) == null )
        Logger.logWarning( "Trying to add a showcase on a list item, but it isn't a card and doesn't have a background. It won't look right on iOS (the background won't be highlighted)" );
    }
  }

  //----------------------------------------------------------------------------------------------------------------------

  public String getTitle()
  {
    return title;
  }

  //----------------------------------------------------------------------------------------------------------------------

  public int getIndex()
  {
    return index;
  }

  //----------------------------------------------------------------------------------------------------------------------

  public String getText()
  {
    return text;
  }

  //----------------------------------------------------------------------------------------------------------------------

  public Object getTarget()
  {
    return target;
  }

  //----------------------------------------------------------------------------------------------------------------------

  public boolean isHighlighted()
  {
    return highlighted;
  }

  //----------------------------------------------------------------------------------------------------------------------

  public ShowcaseHint( Object target, String title, String text, boolean highlighted, int index )
  {
    this.target = target;
    this.title = title;
    this.text = text;
    this.highlighted = highlighted;
    this.index = index;
    // Validation runs last because validateTarget reads the index field, which must already hold
    // the constructor's value.
    validateTarget( this.target );
  }

  //----------------------------------------------------------------------------------------------------------------------

}
