/*
 * A reference-data widget for MultiLexDrug items whose adapter is a new ItemListLoader built on
 * the widget's own context. All other behaviour comes from the superclass.
 */
package android.screen.arch;

import android.content.Context;

import app.clinical.ItemListLoader;
import app.clinical.MandatoryInputField;
import app.clinical.MultiLexDrug;

public final class PxLayoutWidget extends PxReferenceDataWidget<MultiLexDrug, ItemListLoader> implements MandatoryInputField
{
	public PxLayoutWidget(final Context context)
	{
		super(context);
	}

	@Override
	protected ItemListLoader createAdapter()
	{
		return new ItemListLoader(getContext());
	}
}
