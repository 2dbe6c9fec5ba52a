/*
 * Books an appointment. A date picker limits the choice to the dates the server lists as
 * available, and a slot list shows the slots for the chosen date. Slot lists are cached per date
 * in slotsByDate. loadSlots fetches a date on a background task and caches it. It can also refresh
 * the available dates, the role and organisation filters and the bookable-to date through
 * applyAppointments, then shows the slots. Fields shared with that task are read and written under
 * the screen's monitor, and picker updates made from the background are posted to the UI thread.
 */
package app.clinical;

import java.util.Calendar;

public class BookAppointmentScreen extends Screen implements FilterChangeListener
{
  private Organisation patient = null;
  private ContactDetailsItem slotsList = null;
  private DateRangePicker slotPicker = null;
  private ListView2 contentPane = null;
  private SlotPickerScreen slotPresenter = null;
  private DateTime selectedDate = DateTime.now();
  private MultiValueMap<DateTime, SmartList<Slot>> slotsByDate = new MultiValueMap<>();
  private ExtendedHashSet<DateTime> availableDates = new ExtendedHashSet<>();
  /**
   * Defaults to 14 days from now until a reply's bookable-to date replaces it.
   */
  private DateTime maxDate = DateTime.createOffset(14, Calendar.DAY_OF_YEAR);
  private SmartList<StaffRole> clinicFilters = null;
  private MultiValueMap<String, Organisation> referrers = null;

  public BookAppointmentScreen(Organisation patient)
  {
    this.patient = patient;
    setTitleFormatted("Book Appointment");
  }

  /**
   * Shows an empty list for a date the server has not listed and the cached slots for a date
   * already fetched; otherwise it fetches that date without refreshing the date list.
   */
  private synchronized void showCachedSlots()
  {
    if (availableDates.contains(selectedDate) == false)
    {
      slotPresenter.setItems(new SmartList<>());
      return;
    }

    SmartList<Slot> slots = slotsByDate.get(selectedDate);

    if (slots != null)
    {
      slotPresenter.setItems(slots);
    }
    else
    {
      loadSlots(selectedDate, false);
    }
  }

  /**
   * Returns false, after showing a dialog, when the reply lists no dates; loadSlots then returns
   * null, so the slot list stays as it was. This runs on the background task, which is why the
   * picker update is posted to the UI thread.
   */
  private boolean applyAppointments(ListAppointmentsReply reply)
  {
    synchronized (this)
    {
      availableDates = reply.getAppointmentDates();
    }
    if (CollectionUtils.isNullOrEmpty(availableDates))
    {
      String title = "";
      String message = "There are currently no appointments available at this organisation.";
      showErrorDialog(title, message);
      return false;
    }

    synchronized (this)
    {
      clinicFilters = reply.getRoles();
      referrers = reply.getOrganisations();
      maxDate = reply.getBookableTo();
    }

    ThreadUtils.postToUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        slotPicker.setDateRange(DateTime.now(), maxDate);
        slotPicker.setAvailableDates(availableDates);
      }
    });

    return true;
  }

  public static void open(Organisation patient)
  {
    BookAppointmentScreen screen = new BookAppointmentScreen(patient);
    ScreenRouter.openScreen(screen);
  }

  /**
   * The provider runs off the UI thread and sends the request with the current filters. A failed
   * send shows the offline dialog and yields null. Slots are cached before applyAppointments runs,
   * so they stay cached even if the date list turns out to be empty.
   */
  private void loadSlots(final DateTime date, final boolean updateDates)
  {
    Provider<SmartList<Slot>> source = new Provider<SmartList<Slot>>()
    {
      @Override
      public SmartList<Slot> get()
      {
        ListAppointmentsReply request = new ListAppointmentsReply(patient, date, updateDates);
        request.setRoles(clinicFilters);
        request.setOrganisations(referrers);
        ServerResponse reply = ApiClient.send(request);
        boolean isSuccess = ServerResponse.isSuccessful(reply);

        if (isSuccess == false)
        {
          String title = "Offline";
          String message = "You are only able to book appointments when online. Please check your connection and try again.";
          showErrorDialog(title, message);
          return null;
        }

        SmartList<Slot> slots = request.collectSlots();
        synchronized (BookAppointmentScreen.this)
        {
          slotsByDate.put(date, slots);
        }

        if (updateDates)
        {
          boolean updatedAppointments = applyAppointments(request);

          if (updatedAppointments == false)
          {
            return null;
          }
        }

        return slots;
      }
    };

    Consumer<SmartList<Slot>> callback = new Consumer<SmartList<Slot>>()
    {
      @Override
      public void accept(SmartList<Slot> slots)
      {
        // A null result means the request failed or no dates are available; the list keeps what it
        // already shows.
        if (slots != null)
        {
          slotPresenter.setItems(slots);
        }
      }
    };

    BackgroundTasks.execute(source, callback, "Retrieving appointment slots for date");
  }

  @Override
  public void onFilterChanged(DataConnectComponent source)
  {
    showCachedSlots();
  }

  /**
   * The picker notifies this screen only while it is started.
   */
  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    slotPicker.addDataListener(this);
  }

  @Override
  public void showFabButton()
  {
    super.showFabButton();
    slotPicker.removeDataListener(this);
  }

  public DateTime getSelectedDate()
  {
    return selectedDate;
  }

  public void setSelectedDate(DateTime date)
  {
    selectedDate = date;
  }

  @Override
  public void onLeave()
  {
    // Leaving the screen reloads today's slots and refreshes the available dates, the filters and
    // the bookable-to date.
    loadSlots(DateTime.now(), true);
  }

  @Override
  public ViewItem createLayout()
  {
    LayoutContainer page = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    page.setStretchColumn(3);
    page.addChild(slotsList = new ContactDetailsItem(this, patient, true, false));
    OrgSettings settings = patient.getSpineSettings();
    String listSlots = settings.getServletMessage("ListSlots");
    slotsList.setTitle(listSlots);

    slotPicker = createSlider();
    slotPicker.setSourceObject(this);
    slotPicker.setSourceProperty("SelectedDate");
    slotPicker.setDateRange(DateTime.now(), maxDate);
    slotPicker.setAvailableDates(availableDates);
    page.addChild(slotPicker);

    RoundedCardView slotCard = createCard();
    Spacing noSpacing = Spacing.NONE;
    slotCard.setBorders(noSpacing, noSpacing, noSpacing, noSpacing);
    // slotPresenter is assigned here, before showCachedSlots below, which would otherwise
    // dereference null.
    contentPane = createList(slotPresenter = new SlotPickerScreen(this, patient));
    slotCard.setContent(contentPane);
    page.addChild(slotCard);

    showCachedSlots();
    return page;
  }
}
