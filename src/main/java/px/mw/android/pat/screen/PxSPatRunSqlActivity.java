/*
 * Runs SQL typed by the user against a database chosen from a spinner and shows the result as a
 * table. Spinner entries come from DatabaseEntry.getAllNames, and the selected position indexes
 * the service's database list, so the two lists must share an order. Each Execute first runs the
 * statement through a raw cursor to get column names, then runs it through the service to get
 * rows. Any exception is shown as a toast.
 */
package px.mw.android.pat.screen;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import px.and.utils.views.PxTableView;
import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.DatabaseEntry;
import app.clinical.DatabaseService;
import app.clinical.Logger;
import app.clinical.Marker;
import app.clinical.SmartList;
import app.clinical.SqlCipherDatabase;
import app.clinical.ValueListener;

public class PxSPatRunSqlActivity extends PatientScreenBase implements Marker, ValueListener {

    /**
     * Builds a highlighted header row from the column names, then one row per result, logging each
     * row too. Both queries run before the table is cleared, so a failing statement leaves the
     * previous results on screen.
     */
    private void executeQuery() {
        try {

            final Spinner databaseSpinner = (Spinner)findView(R.id.pxspatrunsqlactivity_database);
            final int selectedPosition = databaseSpinner.getSelectedItemPosition();

            final DatabaseEntry selectedDatabase = DatabaseService.getInstance().getDatabases().get(selectedPosition);

            final TextView sqlView = (TextView)findView(R.id.pxspatrunsqlactivity_sql);
            sqlView.clearFocus();

            final String sql = sqlView.getText().toString();
            final int databaseId = selectedDatabase.getType();

            final String[] columns = queryColumnNames(sql, databaseId);

            final ArrayList results = DatabaseService.getInstance().runQuery(sql, databaseId).readRows();

            final PxTableView table = (PxTableView)findView(R.id.pxspatrunsqlactivity_results);
            table.removeAllViews();

            final SmartList<String> headerRow = new SmartList<String>(columns);
            table.addHighlightedRow(headerRow);

            for (int i = 0; i < results.size(); i++) {
                final SmartList row = (SmartList)results.get(i);
                table.addRow(row);
                Logger.log(row.toString());
            }

        } catch (final Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a cursor only to read its column names, with no rows fetched. The cast assumes the
     * chosen database is a SqlCipherDatabase, and the cursor is closed before returning.
     */
    private String[] queryColumnNames(final String sql,
                                      final int databaseId) throws Exception {
        final SqlCipherDatabase database = (SqlCipherDatabase)DatabaseService.getInstance().getDatabaseFor(databaseId);

        // Just query out the column names
        final Cursor cursor = database.getDatabase().rawQuery(sql, null);
        final String[] columnNames = cursor.getColumnNames();
        cursor.close();
        return columnNames;
    }

    @Override
    public void onReceived(final String actionCommand) {
        // Only the exact "Execute" command runs a query; anything else logs a warning.
        if (actionCommand.equals("Execute")) {
            executeQuery();
        } else {
            Logger.logWarning("Unexpected actionCommand " + actionCommand);
        }
    }

    @Override
    public void onCreateImpl(final Bundle savedInstanceState) {
        final Spinner databaseSpinner = (Spinner)findView(R.id.pxspatrunsqlactivity_database);
        final ArrayAdapter adapter = new ArrayAdapter(
            this, android.R.layout.simple_spinner_item, DatabaseEntry.getAllNames());
        databaseSpinner.setAdapter(adapter);

        final TextView sqlView = (TextView)findView(R.id.pxspatrunsqlactivity_sql);
        // Prefilled with a query limited to 100 rows, so a first Execute has something to run.
        sqlView.setText("SELECT *\nFROM READCODE\nLIMIT 100;");
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspatrunsqlactivity;
    }
}
