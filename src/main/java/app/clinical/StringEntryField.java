/*
 * Notes dialog using the string entry layout. Its edit text is bound to this dialog and limited to
 * maxLength characters when one has been set.
 */
package app.clinical;

import android.widget.EditText;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxEditText;

public class StringEntryField extends NotesDialogFragment
{
   private int maxLength = -1;
   
   @Override
   protected void bindEditText(EditText view)
   {
      PxEditText field = (PxEditText)view;
      field.setSourceObject(this);
      
      // The default of -1 leaves input unlimited, and 0 or more applies that limit.
      if ( maxLength > -1 )
      {
         field.setMaxLength(maxLength);
      }
   }
   
   public void setMaxLength(int maxLength)
   {
      this.maxLength = maxLength;
   }

	@Override
	protected int getLayoutResId()
	{
		return R.layout.pxstringentrydialog;
	}
}
