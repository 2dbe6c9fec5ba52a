/*
 * Empty abstract base for the app's platform fragments; it adds no behavior.
 */
package px.mw.android.screen;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {
	
}
