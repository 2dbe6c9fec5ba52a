package android.screen.arch;

import app.clinical.Screen;

/**
 * Gives access to the Screen and Fragment of a component.
 */
public interface ScreenHost {

  Screen getScreen();

  PxAppFragment getFragment();

}
