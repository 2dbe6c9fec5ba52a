/*
 * A LinearLayout that inflates its summary layout into itself when built and shows one Diagnosis
 * in it: the date, the joined summary items as HTML, and an icon. Every constructor chains to the
 * four-argument one, so the child views exist before bindSummary looks them up.
 */
package app.clinical;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import px.and.utils.HtmlUtils;
import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxImageView;

public class SummarizableView extends LinearLayout
{
  public SummarizableView(Context context)
  {
    this(context, null);
  }

  public void bindSummary(Diagnosis event, Patient patient)
  {
    PxTextView dateTextView = findViewById(R.id.pxviewsummarizableview_datetext);
    TextView summaryTextView = (PxTextView) findViewById(R.id.pxviewsummarizableview_summarytext);
    ImageView imageView = (PxImageView) findViewById(R.id.pxviewsummarizableview_icon);

    // The patient's items for the event are joined with single spaces and wrapped as HTML before
    // display.
    String html = SmartList.join(event.getItems(patient), " ");
    CharSequence content = HtmlUtils.wrapInHtml(html, false);
    summaryTextView.setText(content);
    ((PxImageView) imageView).setImage(RecordImages.getImagePath(event.getIcon()));
    dateTextView.setText(DateTime.format(event.getDtEvent()));
  }

  public SummarizableView(Context context, @Nullable AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public SummarizableView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
  {
    this(context, attrs, defStyleAttr, 0);
  }

  public SummarizableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.pxviewsummarizableview, this);
  }
}
