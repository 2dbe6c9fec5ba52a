/*
 * Builds a developer test screen whose buttons, chips and zoomable canvas exercise layout,
 * listener and background-request code, logging what happens. Every control reports through an
 * action command string, and handleUnknownAction dispatches on it; strings it does not recognise
 * return false. createLayout must assign panel before calling buildControls, and each refresh
 * calls buildControls again, which clears panel and rebuilds it. The canvas height comes from the
 * static prefHeight, which the integer input edits through the PrefHeight property, so the value
 * is shared by every instance of the screen.
 */
package app.clinical;

import app.clinical.ZoomableCanvas.ZoomListener;
import app.clinical.ZoomableCanvas.TapListener;
import static app.clinical.TextDisplayable.Emphasis.HIGH_EMPHASIS;
import static app.clinical.TextDisplayable.Emphasis.MEDIUM_EMPHASIS;
import static app.clinical.LayoutContainer.Orientation.VERTICAL;
import java.util.ArrayList;

public class PacTestScreen extends Screen implements ZoomListener,
                                                     TapListener {

  /**
   * Static, so the value survives after the screen is closed, and the canvas painter reads it on
   * every getHeight call.
   */
  private static long prefHeight = 500L;
  private LayoutContainer canvasPanel;

  private ZoomableCanvas canvas = null;

  private LayoutContainer panel = null;
  /**
   * The chip added at the end of buildControls; the Chip, ChipDelete and ChipText commands change
   * it.
   */
  private SelectableChip chip = null;

  public PacTestScreen() {
    setTitleFormatted("PaC App Test");
  }

  private void addLabel(boolean emphasis,
                        String text) {
    // The label text is passed as both string arguments, and these strings match commands handled
    // in handleUnknownAction.
    panel.addChild(createButton(emphasis ? HIGH_EMPHASIS : MEDIUM_EMPHASIS, text, text));
  }

  /**
   * Splits on semicolons and makes one button per part, with a leading "!" marking high emphasis;
   * for example, "!Magic;Remove tap listen" gives an emphasised Magic button and a medium Remove
   * tap listen button.
   */
  private void addLabels(String labelText) {
    for (String label : StringUtils.split(labelText, ";")) {
      boolean emphasis = false;
      if (label.startsWith("!")) {
        label = label.substring(1);
        emphasis = true;
      }
      addLabel(emphasis, label);
    }
  }

  private void buildControls() {
    // Clearing first lets this run on every refresh without duplicating controls.
    panel.removeAllChildren();

    // The property name PrefHeight matches getPrefHeight and setPrefHeight below.
    LongEditApi lblQuality = panel.addChild(createIntegerInputWithHint("PrefHeight"));
    lblQuality.setSourceObject(this);
    lblQuality.setSourceProperty("PrefHeight");

    WrappingLayout wrap = panel.addChild(new WrappingLayout(this));

    wrap.addChild(createBodyLabel("Hello I am label"));
    wrap.addChild(SelectableChip.create(this, "A"));
    wrap.addChild(SelectableChip.create(this, "B"));
    wrap.addChild(SelectableChip.create(this, "AB"));
    wrap.addChild(SelectableChip.create(this, "C"));
    wrap.addChild(SelectableChip.create(this, "ABC"));
    wrap.addChild(SelectableChip.create(this, "D"));
    wrap.addChild(SelectableChip.create(this, "ABCD"));
    wrap.addChild(SelectableChip.create(this, "E"));
    wrap.addChild(SelectableChip.create(this, "ABCDE"));
    wrap.addChild(SelectableChip.create(this, "F"));
    wrap.addChild(SelectableChip.create(this, "ABCDEF"));
    wrap.addChild(SelectableChip.create(this, "G"));
    wrap.addChild(SelectableChip.create(this, "ABCDEFG"));
    wrap.addChild(SelectableChip.create(this, "ABCDEFGH"));

    addLabels("!Magic;Remove tap listen;Remove zoom listen");

    canvasPanel = panel.addChild(createHorizontalPanel(VERTICAL));
    canvas = canvasPanel.addChild(createChoiceWidget());
    // The painter returns 0 as its width and the current prefHeight as its height, and draws the
    // test page at the width of the rectangle it is given.
    canvas.setCanvasPainter(new CanvasPainter() {
      @Override
      public float getHeight() {
        return prefHeight;
      }

      @Override
      public float getWidth() {
        return 0;
      }

      @Override
      public void paint(GraphicsSink graphics,
                        PixelRect rect) {
        TextLayout.drawTestPage(graphics, rect.getWidth(), 10);
      }
    });
    // Both listeners are this screen, which only logs; the Remove commands set them back to null.
    canvas.setZoomListener(this);
    canvas.setTapListener(this);

    chip = new SelectableChip(this);
    chip.setActionCommand("Chip");
    panel.addChild(chip);
    panel.addChild(createDividerLine());
  }

  public static void launch() {
    ScreenRouter.openScreen(new PacTestScreen());
  }

  public static void runTestQuery() {
    // Sends a request and discards the response; it runs when the Magic button is pressed.
    RequestRunner.runInBackground(new DownloadTaskRequest("1010101"), new Consumer<ServerResponse>() {
      @Override
      public void accept(ServerResponse serverResponse) {
      }
    }, "Testing");
  }

  @Override
  public void onTap(float x,
                    float y) {
    Logger.log("Canvas tapped at " + x + "," + y);
  }

  @Override
  public void onZoom(float x,
                     float y,
                     float scale) {
    Logger.log("Canvas zoomed at " + x + "," + y + ", scale=" + scale);
  }

  public long getPrefHeight() {
    return prefHeight;
  }

  @Override
  public boolean handleUnknownAction(String command) {
    AppLogger.logInfo("Screen has seen AC " + command);
    if (command.equals("Remove tap listen")) {
      canvas.setTapListener(null);
    } else if (command.equals("Remove zoom listen")) {
      canvas.setZoomListener(null);
    } else if (command.equals("Test count of codes with flags")) {
      ThreadUtils.executeOnPool(new Runnable() {
        @Override
        public void run() {
          StringBuilder sql = StringBuilderPool.newBuilder();
          // Runs one count per bit from 0 to 7, so the masks 1, 2, 4 and so on up to 128 are each
          // tested against Flags.
          for (int i = 0; i <= 7; ++i) {
            // The pooled builder is reset on each pass so every query starts empty.
            sql.setLength(0);
            sql.append("SELECT COUNT(1) FROM ReadCode WHERE ");
            DatabaseAccess.appendBitAnd(sql, "Flags", 1 << i);
            String s = sql.toString();
            Logger.logAll("Running sql: ", s);

            try {
              DataReader iter = DatabaseService.getInstance().executeQuery(s, 1);
              // Starts at Long.MIN_VALUE so that a query returning no row shows up in the log as
              // that value.
              long numFound = Long.MIN_VALUE;
              if (iter.next()) {
                numFound = iter.readTime();
              }
              Logger.logAll("Count for flag power ", i, " = ", numFound);
            } catch (Exception e) {
              Logger.logAll("Got ", e, " testing flag power ", i);
            }
          }
        }
      });
    } else if (command.equals("Reload Props from server")) {
      RequestRunner.runInBackground(new CheckVersionMessage(), new Consumer<ServerResponse>() {
        @Override
        public void accept(ServerResponse serverResponse) {

        }
      }, "Reloading props");
    } else if (command.equals("PrefListeners")) {
      // Six listeners on preference 45: three registered directly and three through the wrapper,
      // each group with a Ui, a NonUi and a Removable listener; the second argument is true for
      // the Ui and Removable ones.
      final PreferenceListener strongUi = new PreferenceListener("Strong Ui", true);
      final PreferenceListener strongNonUi = new PreferenceListener("Strong NonUi", false);
      final PreferenceListener strongTemp = new PreferenceListener("Strong Removable", true);
      final PreferenceListener weakUi = new PreferenceListener("Weak Ui", true);
      final PreferenceListener weakNonUi = new PreferenceListener("Weak NonUi", false);
      final PreferenceListener weakTemp = new PreferenceListener("Weak Removable", true);

      DatabaseService.getInstance().addPreferenceListener(strongUi, 45L);
      DatabaseService.getInstance().addPreferenceListener(strongNonUi, 45L);
      DatabaseService.getInstance().addPreferenceListener(strongTemp, 45L);
      DatabaseService.getInstance().addPreferenceListenerWrapper(weakUi, 45L);
      DatabaseService.getInstance().addPreferenceListenerWrapper(weakNonUi, 45L);
      DatabaseService.getInstance().addPreferenceListenerWrapper(weakTemp, 45L);

      AppLogger.logInfo("Expect all 6 to fire...");
      DatabaseService.getInstance().notifyPreferenceListeners(Preference2.createPreference(45L));

      // Each removable listener is removed twice in a row, and the log afterwards still expects
      // four listeners to fire.
      DatabaseService.getInstance().removePreferenceListener(strongTemp, 45L);
      DatabaseService.getInstance().removePreferenceListener(weakTemp, 45L);

      DatabaseService.getInstance().removePreferenceListener(strongTemp, 45L);
      DatabaseService.getInstance().removePreferenceListener(weakTemp, 45L);


      AppLogger.logInfo("Expect 4 to fire (missing removable ones)");
      DatabaseService.getInstance().notifyPreferenceListeners(Preference2.createPreference(45L));

      PreferenceListener currVal1 = null;
      PreferenceListener currVal2 = null;
      Logger.logAll("Current values = ", currVal1, ", ", currVal2);

      // The rest runs on a pool thread, so the sleeps and memory loops below do not block the
      // action handler.
      ThreadUtils.executeOnPool(new Runnable() {
        @Override
        public void run() {
          AppLogger.logInfo("Expect 4 to fire (only the strong ones)");
          DatabaseService.getInstance()
                         .notifyPreferenceListeners(Preference2.createPreference(45L));

          ThreadUtils.sleep(10000L);
          System.gc();

          // Allocate until memory runs out so that weakly held listeners get collected
          ArrayList<Object> vals = new SmartList<Object>();
          // Keeps allocating until an allocation throws, then clears the list and stops, so the
          // memory is released before the next collection.
          for (int i = 0; i < 2147482647; ++i) {
            try {
              vals.add(new SmartList(2147482647));
            } catch (Throwable t) {
              vals.clear();
              break;
            }
          }
          Logger.logAll(vals);
          System.gc();
          AppLogger.logInfo("Expect 2 to fire (only the strong ones)");
          DatabaseService.getInstance().notifyPreferenceListeners(Preference2.createPreference(45L));

          // With both directly registered listeners removed, only wrapper-registered ones remain
          // for the next notification.
          DatabaseService.getInstance()
                         .removePreferenceListener(strongUi, 45L);
          DatabaseService.getInstance()
                         .removePreferenceListener(strongNonUi, 45L);

          AppLogger.logInfo("Prune should do nothing");
          DatabaseService.getInstance()
                         .notifyPreferenceListeners(Preference2.createPreference(45L));

          // This listener is not kept in any variable, so after the next sleep and collection
          // nothing in this code refers to it.
          DatabaseService.getInstance()
                         .addPreferenceListenerWrapper(new PreferenceListener("Weak and immediately removed", false),
                                                       45L);

          ThreadUtils.sleep(5000L);
          System.gc();

          for (int i = 0; i < 2147482647; ++i) {
            try {
              vals.add(new SmartList(2147482647));
            } catch (Throwable t) {
              vals.clear();
              break;
            }
          }
          Logger.logAll(vals);
          System.gc();

          AppLogger.logInfo("Prune remove the vector");
          DatabaseService.getInstance()
                         .notifyPreferenceListeners(Preference2.createPreference(45L));
        }
      });
    } else if (command.equals("Chip")) {
      // Pressing the chip shows a message and sets its value text to ChipDelete, which is itself a
      // handled command; ChipDelete clears the value text again.
      Dialogs.showLongMessage("You added it!");
      chip.setValueText("ChipDelete");
    } else if (command.equals("ChipDelete")) {
      Dialogs.showLongMessage("You deleted it!");
      chip.setValueText("");
    } else if (command.equals("ChipText long")) {
      chip.setText(
          "This is some long text which should hopefully wrap around and prove that things look decent on Chips if they need to take up more than 1 vertical line. I need some more chars so I'll say: hibberty flibbert, shmoo shmack, forgill habnaa dippy dappy doo.");
    } else if (command.equals("ChipText short")) {
      chip.setText("Short");
    } else if (command.equals("Magic")) {
      runTestQuery();
    } else if (command.equals("Browser test")) {
      ScreenRouter.openScreen(new BrowserTestScreen());
    } else if (command.equals("Killer Screen")) {
      ScreenRouter.openScreen(new KillerScreen());
    } else if (command.equals("Screenflow Removals")) {
      // Builds a ten-page wizard, giving each page its index and the wizard, then starts it.
      Wizard wiz = new Wizard(true);
      for (int i = 0; i < 10; ++i) {
        wiz.addPage(new PageSelectorScreen(i, wiz));
      }
      wiz.start();
    } else if (command.equals("Shift Details")) {
      ShiftDetailsScreen2.open();
    } else {
      // Unrecognised commands return false, and every handled one falls through to true.
      return false;
    }
    return true;
  }

  /**
   * Writes the static field, so the new height applies to every instance; the canvas picks it up
   * the next time it asks for its height.
   */
  public void setPrefHeight(long startX) {
    prefHeight = startX;
  }

  @Override
  public ViewItem createLayout() {
    panel = createHorizontalPanel(VERTICAL);
    buildControls();

    // Test menu hiding
    panel.addChild(createBodyLabel("PACTEST: not hidden"));

    // Hidden after being added; a later refresh rebuilds panel through buildControls, which
    // removes these three items.
    ViewItem hidden1 = createBodyLabel("PACTEST: hidden 1");
    panel.addChild(hidden1);
    hidden1.setVisible(false);

    RoundedCardView card = createCard();
    card.setContent(createBodyLabel("PACTEST: hidden 2"));
    panel.addChild(card);
    card.setVisible(false);

    return panel;
  }

  @Override
  public void onRefreshResult(Object result) {
    // The refresh data is always null and ignored; only the rebuild matters.
    buildControls();
  }

  @Override
  public Object fetchRefreshData() {
    return null;
  }

  @Override
  public boolean isStaticTree(ViewItem root) {
    return false;
  }

  @Override
  public boolean getRefreshable() {
    return true;
  }


}
