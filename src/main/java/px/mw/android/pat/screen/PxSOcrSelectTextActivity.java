/*
 * Lists the OCR strings passed in ALL_MATCHED_TEXT, one per row, and returns the tapped string as
 * OCR_CHOSEN_TEXT with RESULT_OK before finishing.
 */
package px.mw.android.pat.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxListView;

import app.clinical.SmartList;

public class PxSOcrSelectTextActivity extends PatientScreenBase {

    private PxListView listView;


    @Override
    public void onCreateImpl(Bundle savedInstanceState)
    {

        Intent i = getIntent();
        final ArrayList<String> myList =  i.getStringArrayListExtra("ALL_MATCHED_TEXT");
        String items = SmartList.join(new SmartList<>(myList), "\n");

        listView = (PxListView) findViewById(R.id.pxsocrselecttextactivity_listview);

        // The adapter is backed by the same list object the click handler reads, so rows and
        // positions line up.
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,
                        android.R.id.text1, myList );

        listView.setAdapter(arrayAdapter);
        listView.deferNotifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes the list backing the adapter, so it maps directly to the string
                // shown in the tapped row.
                final String item = myList.get(position);
                Intent selectedText = new Intent();
                selectedText.putExtra("OCR_CHOSEN_TEXT", item);
                // The result goes to the activity that started this one for a result. Leaving
                // without a tap keeps Android's default result, RESULT_CANCELED.
                setResult(RESULT_OK, selectedText);
                finish();
            }
        });
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxsocrselecttextactivity;
    }

}
