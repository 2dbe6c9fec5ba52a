/*
 * An app-styled SearchView with a match-count label and previous and next result buttons added to
 * its internal row, plus static helpers that highlight matching text in another view hierarchy.
 * The constructor recolors the built-in query field and close button, then appends the label and
 * the buttons to the first child layout. Callers supply the count through setMatchingCountText,
 * install navigation handlers through the two listener setters, and reveal the buttons with
 * setNavigationVisible. highlightMatches finds views by text or content description and marks a
 * match in each one.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.R;

import java.util.ArrayList;

import app.clinical.SmartList;
import app.clinical.StringUtils;

public class PxSearchView extends SearchView {

  /**
   * Collects v and any descendants whose text or content description contains the given text; the
   * framework compares case-insensitively.
   */
  public static SmartList<View> findViewsWithText(final View v, final String text) {
    final SmartList<View> views = new SmartList<>();
    v.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return views;
  }

  /**
   * Highlights each view found. When shouldFrame is set, it also makes the result-frame drawable
   * v's background, replacing any existing background.
   */
  public static void highlightMatches(final View v, final String text, final boolean shouldFrame) {
    final ArrayList<View> views = findViewsWithText(v, text);
    for (int i = 0; i < views.size(); i++) {
      final View match = views.get(i);
      highlightView(match, text);
    }
    if (shouldFrame) {
      setResultFrame(v);
    }
  }

  /**
   * A TextView gets foreground and background color spans at the first position
   * StringUtils.indexOf reports, and it is left unchanged when that is -1. Any other view gets a
   * solid accent background instead.
   */
  private static void highlightView(final View view, final String text) {
    final Resources res = view.getResources();
    final int foregroundColor = res.getColor(px.mw.android.aihealth.patient.chnlive.production.R.color.app_accent);
    final int backgroundColor = res.getColor(px.mw.android.aihealth.patient.chnlive.production.R.color.app_tertiary_light);
    if (view instanceof TextView) {
      final TextView textView = (TextView)view;
      final CharSequence textViewText = textView.getText();
      final int start = StringUtils.indexOf(textViewText.toString(), text);
      if (start != -1) {
        final SpannableString spannableString = SpannableString.valueOf(textViewText);
        // For example, a match at start 4 for "cold" gives end 8, an exclusive bound, so the spans
        // cover characters 4 to 7.
        final int end = start + text.length();
        // EXCLUSIVE_EXCLUSIVE stops the spans from growing when text is inserted at either edge.
        spannableString.setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new BackgroundColorSpan(backgroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
      }
    } else {
      view.setBackgroundColor(foregroundColor);
    }
  }

  private static void setResultFrame(final View v) {
    v.setBackgroundResource(px.mw.android.aihealth.patient.chnlive.production.R.drawable.phoenix_search_result_frame);
  }

  /**
   * Both listeners are null until their setters run, so the constructor installs null click
   * handlers on the buttons.
   */
  private View.OnClickListener nextResultListener = null;
  private View.OnClickListener previousResultListener = null;

  private TextView matchCountView = null;
  private Button nextButton = null;
  private Button previousButton = null;

  public PxSearchView(final Context context, final AttributeSet attrs) {
    this(context, attrs, R.attr.searchViewStyle);
  }

  public PxSearchView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    new SmartList<>();

    // Removes the default width cap so the field can take all the width its parent allows.
    this.setMaxWidth(Integer.MAX_VALUE);

    // Internal views of the inherited SearchView layout are found by resource id and given the
    // same text color.
    final EditText searchText = this.findViewById(R.id.search_src_text);
    final int textColor = this.getResources().getColor(px.mw.android.aihealth.patient.chnlive.production.R.color.white);
    searchText.setTextColor(textColor);
    searchText.setHintTextColor(textColor);
    final ImageView closeButton = this.findViewById(R.id.search_close_btn);
    closeButton.setColorFilter(textColor);

    matchCountView = new TextView(context);
    matchCountView.setTextColor(textColor);
    final float textSize = searchText.getTextSize();
    // Sizes follow the query text size in pixels: for example, 40 px text gives a 26 px count
    // label, 40 px end padding and 80 px square buttons.
    matchCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(textSize * 0.65));
    matchCountView.setPaddingRelative(0, 0, (int)textSize, 0);

    final int buttonsSize = (int)(textSize * 2);
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonsSize, buttonsSize);

    nextButton = new Button(context);
    final Drawable nextDrawable = this.getResources().getDrawable(px.mw.android.aihealth.patient.chnlive.production.R.drawable.searchview_next_result);
    // setTint exists only from API 21, so earlier versions keep the icon's own color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      nextDrawable.setTint(textColor);
    }
    nextButton.setBackground(nextDrawable);
    nextButton.setOnClickListener(nextResultListener);

    previousButton = new Button(context);
    final Drawable prevDrawable = this.getResources().getDrawable(px.mw.android.aihealth.patient.chnlive.production.R.drawable.searchview_previous_result);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      prevDrawable.setTint(textColor);
    }
    previousButton.setBackground(prevDrawable);
    previousButton.setOnClickListener(previousResultListener);

    // Directly push to layout
    final LinearLayout layout = (LinearLayout) this.getChildAt(0);
    layout.addView(matchCountView);
    layout.addView(previousButton, params);
    layout.addView(nextButton, params);
    layout.setGravity(Gravity.CENTER_VERTICAL);

    // The navigation buttons start hidden, and the submit button is shown.
    this.setNavigationVisible(false);
    this.setSubmitButtonEnabled(true);
  }

  public void setTextChangeSearchingEnabled(final boolean enabled) {
    return;
  }

  public void setMatchingCountText(final String text) {
    this.matchCountView.setText(text);
  }

  public void setNextResultListener(final View.OnClickListener listener) {
    this.nextResultListener = listener;
    this.nextButton.setOnClickListener(listener);
  }

  public void setPreviousResultListener(final View.OnClickListener listener) {
    this.previousResultListener = listener;
    this.previousButton.setOnClickListener(listener);
  }

  /**
   * GONE rather than INVISIBLE, so hidden buttons give their row space back to the query field.
   */
  public void setNavigationVisible(final boolean visible) {
    if (visible) {
      nextButton.setVisibility(View.VISIBLE);
      previousButton.setVisibility(View.VISIBLE);
    } else {
      this.nextButton.setVisibility(View.GONE);
      this.previousButton.setVisibility(View.GONE);
    }
  }
}
