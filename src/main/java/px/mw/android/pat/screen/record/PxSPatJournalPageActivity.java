/*
 * Shows a journal page for either a problem or a document, chosen from the intent's extras. A
 * problem header id takes precedence and is looked up among the current record's problems.
 * Otherwise a document action, together with a unique id, builds a Document. Each path sets the
 * screen title and wraps its page model in a JournalPageFragment, which is placed in the frame; if
 * neither path gives a fragment, the screen logs the fact and closes.
 */
package px.mw.android.pat.screen.record;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSPatBaseActivity;

import tpp.Document;
import tpp.Problem;
import tpp.RecordManager;
import tpp.DocumentPageModel;
import tpp.ProblemPageModel;
import tpp.Log;
import tpp.ObjectUtils;
import tpp.ItemList;
import tpp.JournalPageFragment;

public final class PxSPatJournalPageActivity extends PxSPatBaseActivity
{
    //============================================================================================================
    //----- Setup -------------------------------------------------------------------
    //============================================================================================================

    /**
     * Shows the journal page for either a problem header or a document action passed in the intent.
     */
    @Override
    public void onCreateContent(Bundle savedInstanceState)
    {       
        // Title cleared first, so it stays blank unless a builder sets one.
        setTitle("");
        JournalPageFragment aFragment = null;
        
        Intent intent = getIntent();
        String sHeaderId = intent.getStringExtra("px.mw.android.PROBLEM_HEADER_ID");
        String sDocumentAction = intent.getStringExtra("px.mw.android.DOCUMENT_ACTION");
        String sDocumentUniqueId = intent.getStringExtra("px.mw.android.DOCUMENT_COMMUNICATION_TYPE_UNIQUE_ID");
        
        // When both extras are present, the header id wins and the document action is ignored.
        if(!ObjectUtils.isEmpty(sHeaderId))
        {
            aFragment = createProblemFragment(sHeaderId);
        }
        else if(!ObjectUtils.isEmpty(sDocumentAction))
        {
            aFragment = createDocumentFragment(sDocumentAction, sDocumentUniqueId);
        }
        
        // Nothing to show, so close the screen.
        if(aFragment == null)
        {
            Log.error("No fragment to show on PxSPatJournalPageActivity. Don't know what to do.");
            finish();
            return;
        }
        
        // Add the fragment
        FragmentTransaction lFragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        lFragmentTransaction.a(0);
        lFragmentTransaction.b(R.id.pxspatjournalpageactivity_framelayout, aFragment);
        lFragmentTransaction.c();
    }

    private JournalPageFragment createDocumentFragment(String sDocumentAction, String sDocumentUniqueId)
    {
        // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
        // other string.
        Document.Action eAction = Document.Action.valueOf(sDocumentAction);
        Document document = new Document(null, eAction, sDocumentUniqueId);
        
        DocumentPageModel cJournalPageModel = new DocumentPageModel(document);
        JournalPageFragment aFragment;

        setTitle(document.getTitle());

        aFragment = new JournalPageFragment(cJournalPageModel);

        return aFragment;
    }

    private JournalPageFragment createProblemFragment(String sHeaderId)
    {
        // Retrieve the relevant problem
        ItemList<Problem> aAllProblems = RecordManager.getRecord().getProblems();
        Problem aProblemToShow = null;

        // Linear search that stops at the first problem whose header id equals the one given.
        for (Problem aProblem : aAllProblems)
        {
            if (aProblem.getHeaderId().equals(sHeaderId))
            {
                aProblemToShow = aProblem;
                break;
            }
        }

        if (aProblemToShow == null)
        {
            // Null here makes onCreateContent close the screen.
            return null;
        }

        setTitle(aProblemToShow.getTitle());

        ProblemPageModel fModel = new ProblemPageModel(aProblemToShow);
        JournalPageFragment fFragment = new JournalPageFragment(fModel);

        return fFragment;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxspatjournalpageactivity;
    }

    @Override
    public boolean onResult(Object aValue, String sResultTag)
    {
        // Results tagged with the change-event flag are consumed here; every other tag goes to the
        // base class.
        if(sResultTag.equals("px.mw.android.change_event_flag"))
        {
            return true;
        }
        
        return super.onResult(aValue, sResultTag);
    }
}
