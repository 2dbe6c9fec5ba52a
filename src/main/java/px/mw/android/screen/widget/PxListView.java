/*
 * A ListView that can check or uncheck every row at once: setAllSelected walks each adapter
 * position from 0 to getCount() - 1 and sets its checked state.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.clinical.SmartList;

public final class PxListView extends ListView {
    
    public PxListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        new SmartList<>();
    }
    
    public final void setAllSelected(final boolean selected) {
        final int itemCount = this.getCount();
        for(int i = 0; i < itemCount; i++) {
            this.setItemChecked(i, selected);
        }   
    }
}
