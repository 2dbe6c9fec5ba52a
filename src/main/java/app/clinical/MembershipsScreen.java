/*
 * Shows one detail tab per membership of the background patient and then brings the tab for a
 * chosen membership or template to the front. open and openGroup store the subject on a new screen
 * and route to it. createLayout picks which list to load from the subject's type, and
 * hideFabButton selects the tab whose backing data equals the subject.
 */
package app.clinical;

import java.util.ArrayList;

public class MembershipsScreen extends Screen
{
    /**
     * Either a PatientAccount or a MembershipTemplate; it decides which list createLayout loads
     * and which tab hideFabButton selects.
     */
    private Object subject = null;
    private ScreenContainer screenTabs = null;

    private SmartList getMemberships()
    {
        Patient patient = Session.getBackgroundPatient();
        return patient.getOpenAccountsSorted();
    }

    private SmartList getGroupMemberships()
    {
        Patient patient = Session.getBackgroundPatient();
        return MembershipTemplate.findAvailable(patient);
    }

    public static void open(PatientAccount membership)
    {
        openWithSubject(membership);
    }

    public static void openGroup(MembershipTemplate template)
    {
        openWithSubject(template);
    }

    private static void openWithSubject(Object sub)
    {
        MembershipsScreen screen = new MembershipsScreen();
        screen.subject = sub;

        ScreenRouter.openScreen(screen);
    }

    @Override
    public boolean handleUnknownAction(final String action)
    {
        return false;
    }

    public MembershipsScreen()
    {
        setTitleFormatted("Memberships");
    }

    @Override
    public void hideFabButton()
    {
        super.hideFabButton();

        // Select the tab whose backing data is the original subject
        int screenCount = screenTabs.getScreenCount();
        // There is no break, so if several tabs match, the last match stays selected; with no
        // match, the current index is left unchanged.
        for (int i = 0; i < screenCount; ++i)
        {
            MembershipDetailsScreen screen = (MembershipDetailsScreen) screenTabs.getScreen(i);
            // Each tab is cast to MembershipDetailsScreen, which matches what createLayout adds.
            if (screen.getBackingData().equals(subject))
            {
                screenTabs.setCurrentScreenIndex(i);
            }
        }
    }

    @Override
    public ViewItem createLayout()
    {
        screenTabs = createTabScreen(ScreenContainer.TabStyle.NO_TABS);

        SmartList memberships = new SmartList();
        if (subject instanceof PatientAccount)
        {
            memberships = getMemberships();
        }
        else if (subject instanceof MembershipTemplate)
        {
            memberships = getGroupMemberships();
        }
        else
        {
            // A subject of any other type logs a warning and yields no layout.
            Logger.logWarning("Received an unhandled object of class " + subject.getClass());
            return null;
        }

        for (int i = 0; i < memberships.size(); i++)
        {
            MembershipDetailsScreen detailScreen = MembershipDetailsScreen.createMembershipScreen(memberships.get(i));

            screenTabs.addScreen(detailScreen, "");
        }

        return screenTabs;
    }
}
