/*
 * A spinner-style edit text for choosing among screens, with suggestions disabled. It keeps the
 * list it is given and selects the first entry on load when the source holds no choice. Once a
 * screen is set, picking a value writes it to the source and refreshes that screen.
 */
package android.screen.arch;

import android.content.Context;

import app.clinical.KeyValueItem;
import app.clinical.PairList;
import app.clinical.Screen;
import app.clinical.SmartList;

import px.mw.android.screen.widget.PxSpinner;

class ScreenSelectorEditText extends PxSpinner<Object>
{
    private PairList<?> items = null;
    private Screen screen = null;

    public ScreenSelectorEditText(Context context)
    {
        super(context);
    }

    @Override
    public void setListData(SmartList<KeyValueItem<Object, String>> sourceItems)
    {
        items = new PairList<>(sourceItems);

        setActionsFromListData(sourceItems);
    }

    @Override
    public void loadChoiceFromSource()
    {
        PxSpinner.selectFirstIfMissing(this, items);

        super.loadChoiceFromSource();
    }

    @Override
    public boolean isSuggestionsEnabled()
    {
        return false;
    }

    @Override
    public void selectValue(Object value)
    {
        if (screen == null)
            super.selectValue(value);
        else
        {
            // With a screen set, the base selection path is bypassed. The value is marked
            // selected, pushed to the source immediately, and then the screen refreshes.
            setSelected(value);
            pushChoiceToSource();
            screen.refreshPlatform();
        }
    }

    public void setScreen(Screen screen)
    {
        this.screen = screen;
    }
}
