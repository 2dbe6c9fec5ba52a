/*
 * Loads the sorted code list into a multi-choice list and checks the codes stored in the preset.
 * On Save, it writes the checked codes back to that preset and finishes with RESULT_OK. The All
 * and None commands select or clear every row, and the checked codes are kept in the saved state
 * so a recreated screen keeps unsaved choices.
 */
package px.mw.android.pat.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.widget.PxListView;

import app.clinical.ColouredChoiceAdapter;
import app.clinical.DatabaseService;
import app.clinical.GraphPreset;
import app.clinical.Logger;
import app.clinical.PatientEventUtils;
import app.clinical.ReadCode;
import app.clinical.SmartList;
import app.clinical.ValueListener;

/**
 * Activity for configuring which graphs appear on the My Progress screen.
 */
public class PxSPatMyProgressConfigurationActivity extends PatientScreenBase implements ValueListener {

    /**
     * Rows shown in the list. When null or empty, the empty view is shown.
     */
    private SmartList<ReadCode> items = null;
    private PxListView listView = null;
    private ColouredChoiceAdapter adapter = null;

    /**
     * The adapter takes items at construction, so items must be loaded first. Multiple choice mode
     * lets several rows be checked at once.
     */
    private void setupList() {
        adapter = new ColouredChoiceAdapter(this, items, null, R.layout.pxspatientrecordnumericreadings_reading);
        listView = (PxListView)this.findView(R.id.pxspatmyprogressconfigurationfragment_listview);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    }

    /**
     * Needs setupList to have run, since it uses both adapter and listView.
     */
    private void loadSelections() {
        final GraphPreset preset = PatientEventUtils.getMyProgress();
        final SmartList<String> codes = preset.getCodes();
        adapter.setCheckedItems(codes, listView);
    }

    private void updateEmptyView() {
        final View emptyView = findView(R.id.pxspatmyprogressconfigurationfragment_empty);
        if (SmartList.isNullOrEmpty(items)) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceived(final String actionCommand) {
        if (actionCommand.equals(getString(R.string.all))) {
            listView.setAllSelected(true);
        } else if (actionCommand.equals(getString(R.string.none))) {
            listView.setAllSelected(false);
        } else {
            Logger.logWarning("Unknown actionCommand: " + actionCommand);
        }
    }

    /**
     * Replaces the preset's code list with the currently checked codes and persists it through the
     * database service.
     */
    public void saveSelection() {
        final SmartList<String> codes = adapter.getCheckedItems(listView);
        final GraphPreset preset = PatientEventUtils.getMyProgress();
        preset.setCodes(codes);
        DatabaseService.getInstance().saveStorable(preset);
    }

    @Override
    public void onCreateImpl(final Bundle savedInstanceState) {
        // Order matters: items before updateEmptyView and setupList, and the adapter before
        // loadSelections.
        items = PatientEventUtils.getSortedItems();
        updateEmptyView();
        setupList();
        loadSelections();
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        final MenuItem saveItem = menu.add(R.string.pxpatientrecordmenu_save);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem) {
        final String menuTitle = BaseActivity.getMenuItemTitle(menuItem);
        if (menuTitle.equals(getString(R.string.pxpatientrecordmenu_save))) {
            saveSelection();
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final ArrayList<String> selectedCodes =
            savedInstanceState.getStringArrayList("SelectedCodes");
        adapter.setCheckedItems(selectedCodes, listView);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final ArrayList<String> selectedCodes = adapter.getCheckedItems(listView);
        // The key must match the one read in onRestoreInstanceState.
        outState.putStringArrayList("SelectedCodes", selectedCodes);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspatmyprogressconfigurationfragment;
    }
}
