/*
 * Lays out one numbered button per entry of a static list of dialog calls and, when a button is
 * pressed, runs the matching call so each dialog helper can be tried by hand. The static block
 * fills dialogActions once per class load. createLayout then adds a button labelled "Test i" whose
 * action tag is the index i, and handleUnknownAction turns that tag back into the index to mark
 * the button and run the entry. Three shared listener objects and one Runnable only log which
 * callback fired, so the outcome of each dialog shows up in the log.
 */
package app.clinical;

class DialogTesterScreen extends Screen {
	/**
	 * Shared two-way callback handed to every call that takes a Startable; onStart logs POSITIVE
	 * and onStop logs NEGATIVE, so the log shows which answer was chosen.
	 */
	private static Startable twoOptionListener = new Startable() {
		@Override
		public void onStart() {
			Logger.log("POSITIVE");
		}

		@Override
		public void onStop() {
			Logger.log("NEGATIVE");
		}
	};

	/**
	 * Three-way counterpart used by the showEvent calls: onAction logs NEUTRAL alongside the
	 * POSITIVE and NEGATIVE outcomes.
	 */
	private static ButtonHandler threeOptionListener = new ButtonHandler() {
		@Override
		public void onStart() {
			Logger.log("POSITIVE");
		}

		@Override
		public void onAction() {
			Logger.log("NEUTRAL");
		}

		@Override
		public void onStop() {
			Logger.log("NEGATIVE");
		}
	};

	/**
	 * Passed to the calls that accept a follow-up action; it logs RUN whenever it is invoked.
	 */
	private static Runnable runnableAction = new Runnable() {
		@Override
		public void run() {
			Logger.log("RUN");
		}
	};

	/**
	 * Receives whatever the list dialogs hand back and logs it with Logger.logAll, so the chosen
	 * option can be read from the log.
	 */
	private static Consumer optionListener = new Consumer() {
		@Override
		public void accept(Object param) {
			Logger.logAll(param);
		}
	};

	/**
	 * Insertion order in the static block is the button number: the first entry becomes "Test 0"
	 * and the last of the 34 entries becomes "Test 33". Inserting or removing an entry renumbers
	 * every later button.
	 */
	private static SmartList<Runnable> dialogActions = new SmartList<>();

	static {
		// MessageUtil.showMessageForKey(String,String)
		dialogActions.add(new Runnable() {
			// Button 0 passes marked-up message text with a second string argument; similar text
			// recurs in later entries so their output can be compared.
			@Override
			public void run() {
				Dialogs.showMessageForKey("Test <html>Test message <b>test</b></html>",
						"px.mw.core.message_util.generic_dialog");
			}
		});

		// MessageUtil.showDialogForKey(StringOrHtml,String)
		dialogActions.add(new Runnable() {
			// Button 1 wraps similar markup in HtmlText.ofEscaped, pairing with button 0 to
			// compare the HtmlText and plain String forms.
			@Override
			public void run() {
				Dialogs.showDialogForKey(HtmlText.ofEscaped("<html>Test message <b>test</b></html>"),
						"px.mw.core.message_util.generic_dialog");
			}
		});

		// MessageUtil.showGenericMessage(String)
		dialogActions.add(new Runnable() {
			// Buttons 2 and 3 repeat that plain String and HtmlText pairing with a single
			// argument.
			@Override
			public void run() {
				Dialogs.showGenericMessage("Test <html>Test message <b>test</b></html>");
			}
		});

		// MessageUtil.showGenericDialog(StringOrHtml)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showGenericDialog(HtmlText.ofEscaped("<html>Test message <b>test</b></html>"));
			}
		});

		// MessageUtil.showMessageOk(String,String)
		dialogActions.add(new Runnable() {
			// Buttons 4 and 5 add a title string as the first argument to the same pairing.
			@Override
			public void run() {
				Dialogs.showMessageOk("Title", "Test <html>Test message <b>test</b></html>");
			}
		});

		// MessageUtil.showOkDialog(String,StringOrHtml)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs
						.showOkDialog("Title", HtmlText.ofEscaped("<html>Test message <b>test</b></html>"));
			}
		});

		// MessageUtil.showLocalized(String)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showLocalized("Test message <html><b>test</b></html>");
			}
		});

		// MessageUtil.showFormatted(String,Object[])
		dialogActions.add(new Runnable() {
			// The {0} and {1} placeholders are given their values through the array, here A and B.
			@Override
			public void run() {
				Dialogs.showFormatted("Test message <html><b>{0}</b></html> {1}", new Object[] {
						"A", "B"
				});
			}
		});

		// MessageUtil.showMessage(String)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showMessage("Test message <html><b>test</b></html>");
			}
		});

		// MessageUtil.showDefaultDialog(StringOrHtml)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs
						.showDefaultDialog(HtmlText.ofEscaped("<html>Test message <b>test</b></html>"));
			}
		});

		// MessageUtil.showLocalizedMessage(String,String)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showLocalizedMessage("Test <html>Test message <b>test</b></html>",
						"px.mw.core.message_util.generic_dialog");
			}
		});

		// MessageUtil.showLocalizedGeneric(String)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showLocalizedGeneric("Test <html>Test message <b>test</b></html>");
			}
		});

		// MessageUtil.showFormattedLocalized(String,Object[],String)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showFormattedLocalized("Test <html>Test message <b>{0}</b> {1}</html>",
						new Object[] {
								"A", "B"
						}, "px.mw.core.message_util.generic_dialog");
			}
		});

		// MessageUtil.showYesNoAction(Startable,String,SmartList<String>)
		dialogActions.add(new Runnable() {
			// Button 13 makes the same call twice in a row, so one press triggers two calls that
			// both report to twoOptionListener.
			@Override
			public void run() {
				Dialogs.showYesNoAction(twoOptionListener, "message {0} {1}", SmartList.of(new String[] {"A", "B"}));
				Dialogs.showYesNoAction(twoOptionListener, "message {0} {1}", SmartList.of(new String[] {"A", "B"}));
			}
		});

		// MessageUtil.showFormattedAction(Startable,String,String,SmartList<String>,String,String,long)
		dialogActions.add(new Runnable() {
			// Button 14's two calls differ only in the last long argument, 5 then -1, so both a
			// positive and a negative value are exercised.
			@Override
			public void run() {
				Dialogs.showFormattedAction(twoOptionListener, "Title", "message {0} {1}",
						SmartList.of(new String[] {"A", "B"}), "Yes", "No", 5L);
				Dialogs.showFormattedAction(twoOptionListener, "Title", "message {0} {1}",
						SmartList.of(new String[] {"A", "B"}), "Yes", "No", -1L);
			}
		});

		// MessageUtil.showEventFormatted(ThreeOptionListener,String,String,SmartList<String>,String,String,String)
		dialogActions.add(new Runnable() {
			// Buttons 15 to 17 each make three identical calls that all report to the shared
			// threeOptionListener.
			@Override
			public void run() {
				Dialogs.showEventFormatted(threeOptionListener, "Title", "message {0} {1}",
						SmartList.of(new String[] {"A", "B"}), "Yes", "No", "Neutral");
				Dialogs.showEventFormatted(threeOptionListener, "Title", "message {0} {1}",
						SmartList.of(new String[] {"A", "B"}), "Yes", "No", "Neutral");
				Dialogs.showEventFormatted(threeOptionListener, "Title", "message {0} {1}",
						SmartList.of(new String[] {"A", "B"}), "Yes", "No", "Neutral");
			}
		});

		// MessageUtil.showEventWithDefaults(ThreeOptionListener,String,String,String,String,String)
		dialogActions.add(new Runnable() {
			// Same triple-call pattern, with the message given as a plain String.
			@Override
			public void run() {
				Dialogs.showEventWithDefaults(threeOptionListener, "Title",
						"Test <html>Test message <b>test</b></html>", "Yes", "No", "Maybe");
				Dialogs.showEventWithDefaults(threeOptionListener, "Title",
						"Test <html>Test message <b>test</b></html>", "Yes", "No", "Maybe");
				Dialogs.showEventWithDefaults(threeOptionListener, "Title",
						"Test <html>Test message <b>test</b></html>", "Yes", "No", "Maybe");
			}
		});

		// MessageUtil.showEventDialog(ThreeOptionListener,String,StringOrHtml,String,String,String)
		dialogActions.add(new Runnable() {
			// Same triple-call pattern, with the message wrapped in HtmlText.
			@Override
			public void run() {
				Dialogs.showEventDialog(threeOptionListener, "Title",
						HtmlText.ofEscaped("<html>Test message <b>test</b></html>"), "Yes", "No", "Maybe");
				Dialogs.showEventDialog(threeOptionListener, "Title",
						HtmlText.ofEscaped("<html>Test message <b>test</b></html>"), "Yes", "No", "Maybe");
				Dialogs.showEventDialog(threeOptionListener, "Title",
						HtmlText.ofEscaped("<html>Test message <b>test</b></html>"), "Yes", "No", "Maybe");
			}
		});

		// MessageUtil.showActionWithDefaults(Startable,String,String,String,String,long)
		dialogActions.add(new Runnable() {
			// Buttons 18 and 19 repeat the 5 and -1 pair of long arguments with the String and the
			// HtmlText message forms.
			@Override
			public void run() {
				Dialogs.showActionWithDefaults(twoOptionListener, "Title",
						"Test <html>Test message <b>test</b></html>", "yes", "no", 5L);
				Dialogs.showActionWithDefaults(twoOptionListener, "Title",
						"Test <html>Test message <b>test</b></html>", "yes", "no", -1L);
			}
		});

		// MessageUtil.showActionDialog(Startable,String,StringOrHtml,String,String,long)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showActionDialog(twoOptionListener, "Title",
						HtmlText.ofEscaped("<html>Test message <b>test</b></html>"), "Yes", "No", 5L);
				Dialogs.showActionDialog(twoOptionListener, "Title",
						HtmlText.ofEscaped("<html>Test message <b>test</b></html>"), "Yes", "No", -1L);
			}
		});

		// MessageUtil.showListMessage(String,SmartList<String>,String,Consumer)
		dialogActions.add(new Runnable() {
			// Buttons 20 and 21 build a two-item option list and make each call twice; whatever
			// the dialog hands back goes to optionListener.
			@Override
			public void run() {
				SmartList options = SmartList.of(new String[] {"Option 1", "Option 2"});
				Dialogs.showListMessage("Test <html>Test message <b>test</b></html>", options,
						"RMtag", optionListener);
				Dialogs.showListMessage("Test <html>Test message <b>test</b></html>", options,
						"RMtag", optionListener);
			}
		});

		// MessageUtil.showListDialog(StringOrHtml,SmartList<String>,String,Consumer)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				SmartList options = SmartList.of(new String[] {"Option 1", "Option 2"});
				Dialogs.showListDialog(HtmlText.ofEscaped("<html>Test message <b>test</b></html>"),
						options, "RMtag?", optionListener);
				Dialogs.showListDialog(HtmlText.ofEscaped("<html>Test message <b>test</b></html>"),
						options, "RMtag?", optionListener);
			}
		});

		// MessageUtil.showMessageWithRunnable(String,String,Runnable)
		dialogActions.add(new Runnable() {
			// Buttons 22 to 27 each pass runnableAction, so a RUN line in the log shows when the
			// follow-up action was invoked.
			@Override
			public void run() {
				Dialogs.showMessageWithRunnable("Test <html>Test message <b>test</b></html>",
						"px.mw.core.message_util.generic_dialog", runnableAction);
			}
		});

		// MessageUtil.showDialogWithRunnable(StringOrHtml,String,Runnable)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showDialogWithRunnable(
						HtmlText.ofEscaped("<html>Test message <b>test</b></html>"),
						"px.mw.core.message_util.generic_dialog", runnableAction);
			}
		});

		// MessageUtil.showMessageWithButtons(Object,String,String,Runnable)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showMessageWithButtons("title", "Test <html>Test message <b>test</b></html>",
						"px.mw.core.message_util.generic_dialog", runnableAction);
			}
		});

		// MessageUtil.showDialogWithTitleAction(Object,StringOrHtml,String,Runnable)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showDialogWithTitleAction("title",
						HtmlText.ofEscaped("<html>Test message <b>test</b></html>"),
						"px.mw.core.message_util.generic_dialog", runnableAction);
			}
		});

		// MessageUtil.showConfirmMessage(String,Runnable)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showConfirmMessage("Test <html>Test message <b>test</b></html>", runnableAction);
			}
		});

		// MessageUtil.showConfirmAction(StringOrHtml,Runnable)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showConfirmAction(HtmlText.ofEscaped("<html>Test message <b>test</b></html>"),
						runnableAction);
			}
		});

		// MessageUtil.showShortOrLong(String)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showShortOrLong("Test <html>Test message <b>test</b></html>");
			}
		});

		// MessageUtil.showShortOrLong(String)
		dialogActions.add(new Runnable() {
			// Button 29 repeats button 28 with a 600-character random string instead of the short
			// marked-up text, so both lengths of input are covered.
			@Override
			public void run() {
				Dialogs.showShortOrLong(StringUtils.randomString(false, 600));
			}
		});

		// MessageUtil.showLocalizedShort(String)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showLocalizedShort("Test <html>Test message <b>test</b></html>");
			}
		});

		// MessageUtil.showMessageAction(String,Object,Runnable)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showMessageAction("Test <html>Test message <b>test</b></html>", "Action",
						runnableAction);
			}
		});

		// MessageUtil.showLongAction(String,Object,Runnable)
		dialogActions.add(new Runnable() {
			@Override
			public void run() {
				Dialogs.showLongAction("Test <html>Test message <b>test</b></html>", "Action",
						runnableAction);
			}
		});

		// MessageUtil.showLongAction(String,Object,Runnable)
		dialogActions.add(new Runnable() {
			// Button 33 repeats button 32 with a 600-character random string and a different
			// button label.
			@Override
			public void run() {
				Dialogs.showLongAction(StringUtils.randomString(false, 600), "PERFORM",
						runnableAction);
			}
		});
	}

	/**
	 * Null until createLayout runs; handleUnknownAction reads its children, so createLayout must
	 * have run first.
	 */
	private LayoutContainer layout = null;

	public DialogTesterScreen() {
		setTitle("Dialog Tester");
	}

	/**
	 * Parses the action tag as a button index. For tag "13", child 13's text "Test 13" becomes
	 * "DONE - Test 13" before entry 13 runs, and a second press prepends again, giving "DONE -
	 * DONE - Test 13". A tag that is not a decimal number makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	@Override
	public boolean handleUnknownAction(String action) {
		int index = Integer.parseInt(action);
		// The cast relies on layout holding only the buttons added in createLayout, in the same
		// order as dialogActions.
		TextDisplayable child = (TextDisplayable) layout.getChildren().get(index);
		child.setText("DONE - " + child.getText());
		// The text is updated before the entry runs, so the button is marked even if the dialog
		// call throws.
		dialogActions.get(index).run();
		return true;
	}

	/**
	 * Builds a vertical panel and adds one button per entry, labelled "Test i" with the decimal
	 * index as its action tag. Keeping the reference in layout is what lets handleUnknownAction
	 * find the button later.
	 */
	@Override
	protected ViewItem createLayout() {
		layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		for (int i = 0; i < dialogActions.size(); i++) {
			Runnable action = dialogActions.get(i);
			layout.addChild(createButton(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Test " + i,
					Integer.toString(i)));
		}

		return layout;
	}
}
