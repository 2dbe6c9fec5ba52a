/*
 * Builds a table in code, one row per call: both public add methods hand a list to appendRow,
 * which turns each element into a text cell of a new TableRow and appends that row at the bottom.
 * Highlighted rows get a silver background.
 */
package px.and.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import px.and.utils.R;

import app.clinical.SmartList;

public final class PxTableView extends TableLayout {
    public PxTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void appendRow(SmartList<?> row, boolean highlight) {
        TableRow newRow = new TableRow(getContext());

        if (highlight) {
            newRow.setBackgroundColor(getResources().getColor(R.color.silver));
        }

        // One params object is shared by every cell of the row, giving each cell a 10 pixel right
        // margin.
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.setMargins(0, 0, 10, 0);

        // Element i lands in column i; an empty list still appends an empty TableRow.
        for (int i = 0; i < row.size(); ++i) {
            Object cell = row.get(i);
            // A null element shows the literal text NULL rather than an empty cell.
            String cellText = cell != null ? cell.toString() : "NULL";

            TextView cellView = new TextView(getContext(), null, R.attr.TextViewStyle);
            cellView.setText(cellText);

            newRow.addView(cellView, params);
        }

        addView(newRow);
    }


    public void addRow(SmartList<?> row) {
        appendRow(row, false);
    }


    public void addHighlightedRow(SmartList<?> row) {
        appendRow(row, true);
    }
}
