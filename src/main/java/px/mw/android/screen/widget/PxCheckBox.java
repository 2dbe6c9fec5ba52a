/*
 * Checkbox whose checked state is bound to a property of a source object through a
 * ViewDataConnectAdapter. Every checked change, whether from a user tap or from a setChecked call,
 * reaches onCheckedChanged and is saved back through pushChoiceToSource. loadChoiceFromSource
 * reads a Boolean from the adapter and checks the box; when that changes the state, the listener
 * saves the value straight back. Errors are shown on a PxErrorTextLayout parent when there is one,
 * and state is saved as a Bundle holding the superclass state and the error.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import px.and.utils.views.PxErrorTextLayout;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.LabelledView;
import app.clinical.ErrorField;
import app.clinical.StringUtils;
import app.clinical.FilterChangeListener;
import app.clinical.SourcePropertyBinder;
import app.clinical.Marker;

public class PxCheckBox extends AppCompatCheckBox implements FragmentHost, CompoundButton.OnCheckedChangeListener, ErrorField, LabelledView {
  /**
   * Holds the binding (source object, property and page factory) and the data listeners that the
   * FragmentHost methods delegate to.
   */
  private ViewDataConnectAdapter adapter;

  public PxCheckBox(Context context) {
    this(context, null);
  }

  public PxCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.PxCheckBoxStyle);
  }

  public PxCheckBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Created before the edit-mode check, so the adapter exists even in the layout editor, where
    // no listener or source property is set.
    adapter = new ViewDataConnectAdapter(this);

    // The listener is attached after super() returns, so checked changes made during superclass
    // construction are not pushed to the source.
    if (!isInEditMode()) {
      setOnCheckedChangeListener(this);
      // Source binding attributes from XML are applied through ViewUtils.applySourceProperty.
      if (attrs != null) ViewUtils.applySourceProperty(context, attrs, this);
    }
  }

  @Override
  public void addDataListener( FilterChangeListener listener) {
    adapter.addListener(listener);
  }

  @Override
  public SourcePropertyBinder getDataConnectAdapter() {
    return adapter;
  }

  @Override
  public boolean getDataSaved() {
    // Always reports the data as saved, because each change is written out immediately in
    // onCheckedChanged.
    return true;
  }

  @Override
  public CharSequence getError() {
    ViewParent parent = getParent();
    if (parent instanceof PxErrorTextLayout) {
      return ((PxErrorTextLayout) parent).getErrorText();
    } else {
      return super.getError();
    }
  }

  @Override
  public short getComponentType() {
    return 1;
  }

  public CharSequence getLabelText() {
    return getText();
  }

  @Override
  public boolean getPxEnabled() {
    // Enabled and visible state are read and written through android.screen.arch.ViewUtils, with
    // setPxEnabled applying recursively.
    return android.screen.arch.ViewUtils.isViewEnabled(this);
  }

  @Override
  public Marker getSourceObject() {
    return adapter.getSourceObject();
  }

  @Override
  public String getSourceProperty() {
    return adapter.getSourceProperty();
  }

  @Override
  public boolean getVisible() {
    return android.screen.arch.ViewUtils.isVisible(this);
  }

  @Override
  public void loadChoiceFromSource() {
    // The null guard covers calls made before the constructor has created the adapter.
    if (adapter == null) return;
    // CompoundButton only notifies the listener when the value changes, so loading a different
    // value triggers one save of that same value.
    setChecked(((Boolean) adapter.loadData()));
  }

  @Override
  public void removeDataListener( FilterChangeListener listener) {
    adapter.removeListener(listener);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    pushChoiceToSource();
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    Bundle b = (Bundle) state;
    // Expects the Bundle produced by onSaveInstanceState.
    super.onRestoreInstanceState(b.getParcelable("SuperState"));
    setError(b.getCharSequence("ValidationError"));
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable state = super.onSaveInstanceState();
    Bundle b = new Bundle();
    b.putParcelable("SuperState", state);
    b.putCharSequence("ValidationError", getError());
    return b;
  }

  @Override
  public void pushChoiceToSource() {
    if (adapter == null) return;
    // Saves a boxed boolean, matching the Boolean cast used when loading.
    boolean choice = isChecked();
    adapter.save(choice);
  }

  @Override
  public void setError(CharSequence error, Drawable icon) {
    // When an ancestor accepts the error through setErrorOnAncestor, the checkbox shows nothing
    // itself.
    if (ViewUtils.setErrorOnAncestor(this, StringUtils.asString(error))) return;
    super.setError(error, icon);
  }

  @Override
  public void setErrorText(String errorText) {
    // Writes directly to a PxErrorTextLayout parent. Without one, it sets the error on the
    // checkbox and also shows any non-null text as a message.
    ViewParent parent = getParent();
    if (parent instanceof PxErrorTextLayout) {
      ((PxErrorTextLayout) parent).setErrorText(errorText);
    } else {
      setError(errorText);
      if (errorText != null) ViewUtils.showMessageText(errorText);
    }
  }

  @Override
  public void setLabelText(CharSequence labelText) {
    setText(labelText);
  }

  @Override
  public void setPageFactory( PxBaseFragment page) {
    adapter.setPageFactory(page);
  }

  @Override
  public void setPxEnabled(boolean newValue) {
    android.screen.arch.ViewUtils.setEnabledRecursive(this, newValue);
  }

  @Override
  public void setSourceObject(Marker sourceObject) {
    adapter.setSourceObject(sourceObject);
  }

  @Override
  public void setSourceProperty(String sourceProperty) {
    adapter.setSourceProperty(sourceProperty);
  }

  @Override
  public void setVisible(boolean newValue) {
    android.screen.arch.ViewUtils.applyVisibility(this, newValue);
  }
}
