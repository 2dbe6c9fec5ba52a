/*
 * Handles login events for the patient app by overriding LoginCallbacks2. clear() restarts at the
 * drawer screen in a new, cleared task, and setPassword hands the password to the expired-password
 * screen. commit() runs the base commit and then loads read-code hierarchies on a background
 * thread.
 */
package px.mw.android.pat;

import px.mw.android.PxApplication;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.pat.screen.login.PxSPatLoginActivityMk2;

import app.clinical.ExpiredPasswordScreen;
import app.clinical.LoginCallbacks2;
import app.clinical.ReadCode;

public final class PatientAppDelegate extends LoginCallbacks2
{
    @Override
    public void clear()
    {
    	PxApplication.getCurrentActivity().startActivityNewTaskClearTop(PxSPatDrawerActivity.class);
    }

    @Override
    public void setPassword(char[] password)
    {
    	ExpiredPasswordScreen.show(password);
    }

    @Override
    public void commit()
    {
    	super.commit();
		   	
		// The hierarchy load starts only after super.commit() returns, and it runs on its own
		// thread, so commit() does not wait for it.
		final Thread thread = new Thread("Caching Temp Read Hierarchies")
		{
			@Override
			public void run()
			{
				ReadCode.loadHierarchies();				
			}
		};
				    
		thread.start();
    }
    
    /**
     * This casts the current activity, so it must only run while PxSPatLoginActivityMk2 is in
     * front, or a ClassCastException is thrown. The name argument is ignored.
     */
    @Override
    public void setName(String name)
    {
    	((PxSPatLoginActivityMk2)PxApplication.getCurrentActivity()).showPasswordChangedDialog();
    }
}
