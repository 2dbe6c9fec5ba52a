/*
 * Shows a template page header: the page label, an icon chosen from the page's female or male
 * flag, and an optional colour overlay on the view's background.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxImageView;

import tpp.TemplatePage;
import tpp.Analytics;

public final class PxTemplatePageView extends PxTemplateDisplayView
{
	public PxTemplatePageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void refreshView()
	{
		TemplatePage page = (TemplatePage) getEntity();

		((PxTextView) findViewById(R.id.pxtemplatepageview_pagelabel)).setText(page.getLabel());
		
		PxImageView icon = (PxImageView) findViewById(R.id.pxtemplatepageview_pageicon);
		boolean female = page.isFemale();
		boolean male = page.isMale();
		
		// Female takes priority when both flags are set; with neither flag, the icon is left as it
		// is.
		if (female)
		{
			icon.setImageResource(R.drawable.misc_female);
		}
		else if (male)
		{
			icon.setImageResource(R.drawable.misc_male);
		}

		Integer pageColor = page.getColour();
		
		if (pageColor != null)
		{
			// The page colour is blended with OVERLAY mode over the existing background, not used
			// to replace it.
			getBackground().setColorFilter(pageColor.intValue(), PorterDuff.Mode.OVERLAY);
		}
	}

	@Override
	public int getFieldCount()
	{
		// The header holds no input fields, so it contributes zero to the field count.
		return 0;
	}

	@Override
	public String getComponentDescription()
	{
		Analytics.logError("Invalid method.");
		return null;
	}
}
