package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.ButtonPressHandler;
import app.clinical.Colour;
import app.clinical.RoundedCardView;
import app.clinical.SmartList;
import app.clinical.Spacing;
import app.clinical.ViewItem;

/**
 * A simple container for any other kind of view that draws a border around it
 */
@SuppressLint("ViewConstructor")
@SuppressWarnings("SpellCheckingInspection")
public class CardWidget
  extends MaterialCardView
  implements RoundedCardView
{
  // The content of the card
  private ViewItem content = null;

  // The fragment creating this card, used for button activation
  private Fragment fragment = null;

  // -------------------------------------------------------------------------------------------
  // Constructor

  /**
   * Basic constructor for a card
   */
  public CardWidget(Context context, Fragment host)
  {
    // The host fragment is kept only to route click and long-click action commands.
    super(context);

    fragment = host;

    // Cards are flat until setRaised() gives them a 5dp elevation.
    setCardElevation(0);

    // Don't colour the ripple when this card is pressed.
    setRippleColour(R.color.transparent);
  }

  // Sets the Card's ripple colour from a resource.
  private void setRippleColour(@ColorRes int resourceId)
  {
    setRippleColourValue(ContextCompat.getColor(getContext(), resourceId));
  }

  // Sets the Card's ripple colour from an int.
  private void setRippleColourValue(int colour)
  {
    setRippleColor(ColorStateList.valueOf(colour));
  }

  /**
   * Call this to make presses visible; the constructor leaves the ripple transparent.
   */
  @Override
  public void reset()
  {
    // Show a ripple when this card is pressed
    setRippleColourValue(Colour.SHADE_BLACK.getValue());
  }

  @Override
  public SmartList<ViewItem> getChildren()
  {
    SmartList<ViewItem> children = new SmartList<>();
    // content is null until setContent() is called, and it is added without a check.
    children.add(content);
    return children;
  }

  @Override
  public boolean getPxEnabled()
  {
    return ViewUtils.isViewEnabled(this);
  }

  @Override
  public boolean getVisible()
  {
    return ViewUtils.isVisible(this);
  }

  @Override
  public void setActionAndLabel(ButtonPressHandler action, String label)
  {
    ViewUtils.setActionCommandClick(this, action, label);
  }

  @Override
  public void clear()
  {
    setCardElevation(ViewUtils.dpToPx(5));
  }

  @Override
  public void setBorders(Spacing top, Spacing bottom, Spacing left, Spacing right)
  {
    int t = ViewUtils.dimensionToPx(top);
    int b = ViewUtils.dimensionToPx(bottom);
    int l = ViewUtils.dimensionToPx(left);
    int r = ViewUtils.dimensionToPx(right);

    // setContentPadding takes left, top, right, bottom, so the values are reordered from the top,
    // bottom, left, right order of this method.
    setContentPadding(l, t, r, b);
  }

  @Override
  public void setActionCommand(String actionCommand)
  {
    ViewUtils.setClickAction(this, actionCommand, fragment);
  }

  @Override
  public void setBackgroundColour(Colour value)
  {
    // The colour argument is dereferenced, so it must not be null.
    setCardBackgroundColor(value.getValue());
  }

  // Adds a widget to go inside the card
  @Override
  public void setContent(ViewItem widget)
  {
    content = widget;

    // Old views are removed first, so the card only ever holds the view for the latest content.
    removeAllViews();
    addView(ViewUtils.createWidgetView(getContext(),widget), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override
  public void setCornerRadius(int radius)
  {
    // The radius is given in dp and converted to pixels here.
    setRadius(ViewUtils.dpToPx(radius));
  }

  @Override
  public void setLongPressActionCommand(String actionCommand)
  {
    ViewUtils.setLongClickAction(this, actionCommand, fragment);
  }

  @Override
  public void setPxEnabled(boolean enable)
  {
    ViewUtils.setEnabledRecursive(this, enable);
  }

  @Override
  public void setVisible(boolean visible)
  {
    ViewUtils.applyVisibility(this, visible);
  }
}
