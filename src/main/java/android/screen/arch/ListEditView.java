/*
 * Edit field whose text control is a ScreenSelectorEditText, bound to a Screen at construction and
 * fed its choices through setListData.
 */
package android.screen.arch;

import android.content.Context;

import app.clinical.PairList;
import app.clinical.Screen;
import app.clinical.SmartList;
import app.clinical.KeyValueItem;

public class ListEditView extends AbstractEditField<ScreenSelectorEditText> {

  public ListEditView(Context c, Screen s) {
    super(c);
    getEditText().setScreen(s);
  }

  @Override
  protected ScreenSelectorEditText createEditText(Context c) {
    return new ScreenSelectorEditText(c);
  }

  @Override
  public <T> void setListData(PairList<T> optionList) {
    // Unchecked cast through the raw SmartList type. The option list must be a SmartList instance
    // at runtime.
    getEditText().setListData((SmartList<KeyValueItem<Object, String>>) (SmartList) optionList);
  }

}
