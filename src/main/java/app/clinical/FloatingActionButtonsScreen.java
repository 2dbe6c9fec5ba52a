/*
 * Demo screen for floating action button and snackbar calls. createLayout builds a vertical column
 * of buttons, and each button label is the action string that handleUnknownAction compares
 * against. Labels with no branch of their own, such as the low-emphasis buttons, fall through to a
 * dialog showing the label. show opens a new instance through ScreenRouter.
 */
package app.clinical;

public class FloatingActionButtonsScreen extends Screen {

   public FloatingActionButtonsScreen() {
      setTitleFormatted("Floating Action Buttons");
   }

   public static void show() {
      // Each call builds a new screen, so no state carries over from an earlier visit.
      FloatingActionButtonsScreen screen = new FloatingActionButtonsScreen();
      ScreenRouter.openScreen(screen);
   }

   @Override
   public boolean handleUnknownAction(String action) {
      // Matching uses the exact button labels from createLayout; renaming a button there needs the
      // same change here, or the press falls through to the dialog.
      if (action.equals("Show")) {
         setFabVisible(true);
      }
      else if (action.equals("Hide")) {
         setFabVisible(false);
      }
      else if (action.equals("Text only")) {
         // The text-only variants set the button text directly, while the icon variants go through
         // the snackbar calls with the "fab_plus_no_padding" resource.
         setFloatingActionButtonTx("Floating Action Button");
      }
      else if (action.equals("Icon only")) {
         showSnackbarTitle("Floating Action Button", "fab_plus_no_padding");
      }
      else if (action.equals("Text and icon")) {
         showSnackbarTx("Floating Action Button", "fab_plus_no_padding");
      }
      else if (action.equals("Long text")) {
         setFloatingActionButtonTx("Floating Action Button will this get truncated?");
      }
      else if (action.equals("Short text")) {
         // A null icon gives the one-character text-only case.
         showSnackbar("A", null, "A");
      }
      else if (action.equals("Long text and icon")) {
         showSnackbarTx("Floating Action Button will this get truncated?", "fab_plus_no_padding");
      }
      else if (action.equals("Short text and icon")) {
         showSnackbar("A", "fab_plus_no_padding", "A");
      }
      else {
         // Reached by the low-emphasis buttons ("More", "Buttons", and so on) and by any other
         // unmatched action.
         Dialogs.showLongMessage(Localizer.formatObject("Button pressed: {0}", action));
      }
      // Every action counts as handled, so none is passed on.
      return true;
   }

   @Override
   public ViewItem createLayout() {
      // The icon-only button state is set before the panel is built, so the screen opens with it.
      showSnackbarTitle("Floating Action Button", "fab_plus_no_padding");
      LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Show"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Hide"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Text only"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Icon only"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Text and icon"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Long text"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Long text and icon"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Short text"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Short text and icon"));

      // These low-emphasis buttons have no branch of their own and only pad the column.
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "More"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Buttons"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "To"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Test"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Adding"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Padding"));
      return panel;
   }
}
