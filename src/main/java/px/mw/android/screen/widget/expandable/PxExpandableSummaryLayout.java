package px.mw.android.screen.widget.expandable;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.AttrReader;
import tpp.ObjectUtils;
import tpp.UtilsR;

/**
 * Expandable layout topped by a panel with a title and two summary rows, each a description plus a
 * value, whose icon and row visibility follow expand and collapse. The constructor inflates the
 * panel, fills it from styled attributes and inserts it at index 0. setSummaryData writes texts
 * and per-row visibility, while expand, collapse and setCollapsed override that visibility for
 * both rows. Saved state wraps the parent's state in a Bundle with the panel texts and flags, and
 * restore rebuilds the panel before recomputing the collapsed look from isExpanded.
 */
public final class PxExpandableSummaryLayout extends ExpandableLayout {

  // Top root view
  private View topPanel = null;

  // Whether each summary row stays visible when its value is empty
  private boolean showFirstSummaryIfEmpty = false;
  private boolean showSecondSummaryIfEmpty = false;

  /**
   * When true, a restored layout gets the collapsed look even if the parent state was expanded; it
   * is saved and restored with the panel texts.
   */
  private boolean collapseOnDestroy = false;

  public PxExpandableSummaryLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Only left and right padding are set; top and bottom are zero.
    AttrReader.setPaddingDimens(this, R.dimen.pxexpandablesummarylayout_external_padding, 0, R.dimen.pxexpandablesummarylayout_external_padding, 0);

    // Inflate basics
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without attaching so it can be filled first and then inserted as child 0 at the end
    // of the constructor.
    topPanel = inflater.inflate(R.layout.pxexpandablesummarylayout_toppanel, this, false);

    // Get attrs
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, UtilsR.styleable.PxExpandableSummaryLayout, 0, 0);
    try {
      // Styleable indices map 4 to the title, 2 and 3 to the two descriptions, 0 and 1 to the
      // show-if-empty flags; both values start empty, so a row appears only if its flag is true.
      setSummaryData(a.getString(4)
                   , a.getString(2)
                   , ""
                   , a.getBoolean(0, false)
                   , a.getString(3)
                   , ""
                   , a.getBoolean(1, false));
    } finally {
      // Recycled in finally so the TypedArray is released even when setSummaryData throws.
      a.recycle();
    }

    addView(topPanel, 0);
  }

  @Override
  public void expand() {
    super.expand();
    setExpandIcon(true);
    // setCollapsed(false) hides both summary rows while the body is open.
    setCollapsed(false);
  }

  @Override
  public void collapse() {
    super.collapse();
    setExpandIcon(false);
    // Collapsing shows both rows again, even ones with an empty value, ignoring the show-if-empty
    // flags.
    setCollapsed(true);
  }

  // UI Settings
  private void setSummaryValue(int parentId, String value) {
    View parent = topPanel.findViewById(parentId);
    setTextOf(parent, R.id.pxexpandablesummarylayout_summary_summaryvalue, value);
  }

  private void setSummaryDesc(int parentId, String desc) {
    View parent = topPanel.findViewById(parentId);
    setTextOf(parent, R.id.pxexpandablesummarylayout_summary_summarydesc, desc);
    // A null or empty description removes its view from layout.
    int visibility = ObjectUtils.isNullOrEmpty(desc) ? View.GONE : View.VISIBLE;
    parent.findViewById(R.id.pxexpandablesummarylayout_summary_summarydesc).setVisibility(visibility);
  }

  private void setTextOf(View parent, int elemId, String text) {
    PxTextView elem = parent.findViewById(elemId);
    elem.setText(text);
  }

  /**
   * Descriptions and values are written before visibility is decided; for example an empty
   * summaryText1 with showFirstIfEmpty false hides row 1.
   */
  public void setSummaryData(String title, String desc1, String summaryText1, boolean showFirstIfEmpty, String desc2, String summaryText2, boolean showSecondIfEmpty) {
    showFirstSummaryIfEmpty = showFirstIfEmpty;
    showSecondSummaryIfEmpty = showSecondIfEmpty;
    setTextOf(topPanel, R.id.pxexpandablesummarylayout_title, title);
    setSummaryDesc(R.id.pxexpandablesummarylayout_summarytext1, desc1);
    setSummaryDesc(R.id.pxexpandablesummarylayout_summarytext2, desc2);
    setSummaryValue(R.id.pxexpandablesummarylayout_summarytext1, summaryText1);
    setSummaryValue(R.id.pxexpandablesummarylayout_summarytext2, summaryText2);
    setSummaryVisibility(R.id.pxexpandablesummarylayout_summarytext1, summaryText1, showFirstIfEmpty);
    setSummaryVisibility(R.id.pxexpandablesummarylayout_summarytext2, summaryText2, showSecondIfEmpty);
  }

  /**
   * The empty text means only the flag decides: true gives VISIBLE, false gives GONE, for both
   * rows regardless of their values.
   */
  public void setCollapsed(boolean collapsed) {
    setSummaryVisibility(R.id.pxexpandablesummarylayout_summarytext1, "", collapsed);
    setSummaryVisibility(R.id.pxexpandablesummarylayout_summarytext2, "", collapsed);
  }

  private void setSummaryVisibility(int id, String text, boolean onEmptyShowIfProvided) {
    // A row is hidden only when its text is null or empty and the flag is false.
    int visibility = (ObjectUtils.isNullOrEmpty(text) && !onEmptyShowIfProvided) ? View.GONE : View.VISIBLE;
    topPanel.findViewById(id).setVisibility(visibility);
  }

  private void setExpandIcon(boolean expanded) {
    int imgId = expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
    ((AppCompatImageView)topPanel.findViewById(R.id.pxexpandablesummarylayout_summary_dropdownicon)).setImageResource(imgId);
  }

  // State observer
  @Override
  public Parcelable onSaveInstanceState() {
    // These keys must match the ones read in onRestoreInstanceState.
    Bundle b = new Bundle();
    b.putParcelable("px.and.utils.pxexpandablesummarylayout.super", super.onSaveInstanceState());
    // Texts are read back from the panel views, so no separate text fields are kept.
    b.putString("px.and.utils.pxexpandablesummarylayout.title", AttrReader.getTextOf(this, R.id.pxexpandablesummarylayout_title));
    View panel1 = findViewById(R.id.pxexpandablesummarylayout_summarytext1);
    b.putString("px.and.utils.pxexpandablesummarylayout.summarytitle1", AttrReader.getTextOf(panel1, R.id.pxexpandablesummarylayout_summary_summarydesc));
    b.putString("px.and.utils.pxexpandablesummarylayout.summaryvalue1", AttrReader.getTextOf(panel1, R.id.pxexpandablesummarylayout_summary_summaryvalue));
    b.putBoolean("px.and.utils.pxexpandablesummarylayout.showfirstsummaryifempty", showFirstSummaryIfEmpty);
    View panel2 = findViewById(R.id.pxexpandablesummarylayout_summarytext2);
    b.putString("px.and.utils.pxexpandablesummarylayout.summarytitle2", AttrReader.getTextOf(panel2, R.id.pxexpandablesummarylayout_summary_summarydesc));
    b.putString("px.and.utils.pxexpandablesummarylayout.summaryvalue2", AttrReader.getTextOf(panel2, R.id.pxexpandablesummarylayout_summary_summaryvalue));
    b.putBoolean("px.and.utils.pxexpandablesummarylayout.showsecondsummaryifempty", showSecondSummaryIfEmpty);
    b.putBoolean("px.and.utils.pxexpandablesummarylayout.collapseondestroy", collapseOnDestroy);
    return b;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // Any non-Bundle state goes to the parent unchanged and the panel is left as is.
    if(state instanceof Bundle) {
      Bundle b = (Bundle)state;
      String title = b.getString("px.and.utils.pxexpandablesummarylayout.title", "");
      String summary1 = b.getString("px.and.utils.pxexpandablesummarylayout.summarytitle1", "");
      String summaryValue1 = b.getString("px.and.utils.pxexpandablesummarylayout.summaryvalue1", "");
      showFirstSummaryIfEmpty = b.getBoolean("px.and.utils.pxexpandablesummarylayout.showfirstsummaryifempty", false);
      String summary2 = b.getString("px.and.utils.pxexpandablesummarylayout.summarytitle2", "");
      String summaryValue2 = b.getString("px.and.utils.pxexpandablesummarylayout.summaryvalue2", "");
      showSecondSummaryIfEmpty = b.getBoolean("px.and.utils.pxexpandablesummarylayout.showsecondsummaryifempty", false);
      // This sets row visibility from the restored values, but the setCollapsed call at the end
      // overrides it.
      setSummaryData(title, summary1, summaryValue1, showFirstSummaryIfEmpty, summary2, summaryValue2, showSecondSummaryIfEmpty);

      // No default is given, so a missing key yields false.
      collapseOnDestroy = b.getBoolean("px.and.utils.pxexpandablesummarylayout.collapseondestroy");
      // The parent's own state is unwrapped so the parent gets what it saved.
      state = b.getParcelable("px.and.utils.pxexpandablesummarylayout.super");
    }

    super.onRestoreInstanceState(state);

    // Expanded with collapseOnDestroy false gives collapsed false, so rows hidden and the less
    // icon; with collapseOnDestroy true the look is collapsed even while isExpanded is true.
    boolean collapsed = !(isExpanded() && !collapseOnDestroy);
    setCollapsed(collapsed);
    setExpandIcon(!collapsed);
  }

  public boolean getCollapseOnDestroy() {
    return collapseOnDestroy;
  }

  public void setCollapseOnDestroy(boolean collapseOnDestroy) {
    this.collapseOnDestroy = collapseOnDestroy;
  }
}
