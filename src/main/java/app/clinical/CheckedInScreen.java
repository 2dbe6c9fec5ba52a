/*
 * Confirmation screen shown after an appointment check-in or check-out. checkIn and checkOut open
 * it with state 0 or 1. The layout shows an icon, the "Checked In" title and the appointment's
 * details, and in state 0 it also states that the existing appointment at its start time was
 * marked arrived. Pressing "Done" pops or finishes the screen.
 */
package app.clinical;

/**
 * Confirms that the patient has checked in.
 */
class CheckedInScreen extends Screen {
    /**
     * 0 when opened by checkIn and 1 by checkOut. Only 0 adds the arrival line, and both show the
     * same "Checked In" title.
     */
    private int state = -1;
    private AppointmentEvent callback = null;

    public CheckedInScreen(int state, AppointmentEvent callback) {
        setTitleFormatted("Checked In");
        this.state = state;
        this.callback = callback;
    }

    public static void checkIn(AppointmentEvent callback) {
        ScreenRouter.openScreen(new CheckedInScreen(0, callback));
    }

    public static void checkOut(AppointmentEvent callback) {
        ScreenRouter.openScreen(new CheckedInScreen(1, callback));
    }

    @Override
    public boolean onButtonPressed(String actionCommand) {
        // Any other command is passed to the base Screen handling.
        if (actionCommand.equals("Done")) {
            popOrFinish();
            return true;
        } else {
            return super.onButtonPressed(actionCommand);
        }
    }

    @Override
    protected ViewItem createLayout() {
        LayoutContainer wrapper = createPanel(LayoutContainer.Orientation.VERTICAL);
        wrapper.setTopGap(Spacing.MEDIUM);
        wrapper.setBottomGap(Spacing.MEDIUM);
        IconWidget icon = this.createImageButton("appointments", IconWidget.IconSize.LARGE, IconWidget.IconColour.ACCENT);
        wrapper.addAligned(icon, LayoutContainer.Alignment.CENTRED);

        StyledText status = wrapper.addAligned(createTextWithLines("Checked In", 0), LayoutContainer.Alignment.CENTRED);
        status.setStyle(StyledText.TextStyle.TITLE);

        wrapper.addAligned(createTextLines(callback.getDetails(), 0), LayoutContainer.Alignment.CENTRED)
                .setStyle(StyledText.TextStyle.TITLE);

        // The arrival message formats the appointment's start time text into the {0} placeholder.
        if (this.state == 0) {
            wrapper.addAligned(createTextLines(Localizer.formatObjectInContext("Existing appointment at {0} has been marked as arrived",
                    "{0} is appointment time", callback.getStart().getTimeText()), 0), LayoutContainer.Alignment.CENTRED);
        }

        // The floating button's "Done" command is the one handled in onButtonPressed.
        setFloatingActionButtonTx("Done");

        return wrapper;
    }

}
