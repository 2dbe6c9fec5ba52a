/*
 * A LinearLayout that inflates the separator layout resource into itself when constructed and
 * shows a separator's title in that layout's label. setSeparator looks the label up by id on each
 * call, so it depends on the inflated layout containing that view.
 */
package app.clinical;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;

public class SeparatorView extends LinearLayout
{

  //----------------------------------------------------------------------------------------------------------------------

  public SeparatorView( final Context context )
  {
    super( context );

    LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    // Passing this as the root attaches the inflated views as children of this layout.
    inflater.inflate( R.layout.pxviewseparatorview, this );
  }

  //----------------------------------------------------------------------------------------------------------------------

  public void setSeparator( final Separator separator )
  {
    final PxTextView separatorLabel = (PxTextView) findViewById( R.id.pxviewseparatorview_separatorlabel );
    separatorLabel.setText( separator.getSeparatorTitle() );
  }

  //----------------------------------------------------------------------------------------------------------------------

}
