/*
 * Records a new child development first for a milestone, or shows and removes an existing one. A
 * null event means a new entry, and the constructor seeds defaults; otherwise it copies the name,
 * date and notes from the event. The input fields bind through the source properties CustomName,
 * Date and Notes to the getters and setters here, and hideFabButton sets what is visible and
 * enabled. Save is offered only for new entries: it stores any picked image as a document first,
 * creates the entry, saves the patient and pops the screen. Remove marks an existing entry in
 * error after confirmation.
 */
package app.clinical;

import app.clinical.SelectedFile.SelectSource;
import app.clinical.StyledText.TextStyle;
import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.IconWidget.IconColour;
import app.clinical.IconWidget.IconSize;
import app.clinical.TextDisplayable.Emphasis;

public class RecordEntryScreen extends Screen
{
	/**
	 * Milestone that supplies the type code, the title, the icon and whether a free-text
	 * description is needed.
	 */
	private Milestone setupInfo = null;
	/**
	 * Null when creating a new entry; a non-null value makes isEditing true.
	 */
	private ChildDevelopmentalFirst event = null;

	private DateTime date = DateTime.today();
	private String notes = "";
	private String customName = "";

	/**
	 * imageBytes holds a newly picked image, and imageCleared records an explicit clear. save sets
	 * a new photo id when bytes exist, empties the stored id when the image was cleared, and
	 * leaves it alone otherwise.
	 */
	private byte[] imageBytes = null;
	private boolean imageCleared = false;

	private IconWidget imageView = null;
	private DatePicker2 dateField = null;
	private TextInputField descriptionField = null;
	private StyledText titleLabel = null;
	private StyledText captionLabel = null;
	private TextInputField notesField = null;

	public RecordEntryScreen(Milestone setupInfo, ChildDevelopmentalFirst event)
	{
		this.setupInfo = setupInfo;
		this.event = event;

		setTitleFormatted("Record A First");

		if (isEditing())
		{
			// Populate from pre-existing event.
			customName = event.getCustomName();
			date = DateTime.from(event.getDtEvent());
			notes = event.getNoteText();
		}
		else
		{
			// Default values when entering from new.
			customName = "";
			date = DateTime.today();
			notes = "";
		}
	}

	/**
	 * Shows the milestone icon in place of the photo and sets the clear flag, so save and
	 * showImage stop using any stored photo.
	 */
	private void clearImage()
	{
		String iconName = setupInfo.getIconName();
		imageView.setImage(iconName);

		imageBytes = null;
		imageCleared = true;
	}

	/**
	 * Asks for confirmation. On yes, the entry is looked up again on the active patient, its event
	 * is marked in error, and the patient is saved before the screen pops.
	 */
	private void confirmDelete()
	{
		Startable start = new Startable()
		{
			@Override
			public void onStart()
			{
				Patient patient = Session.getActivePatient();

				// Marks the entry found in the active patient's list by the held event's unique
				// id.
				ChildDevelopmentalFirst toDelete = findEntry(patient);
				toDelete.getEvent().markInError();

				Session.savePatientThen(patient, true, new Runnable()
				{
					@Override
					public void run()
					{
						popOrFinish();
					}
				});
			}

			@Override
			public void onStop()
			{
			}
		};

		Dialogs.showLegacyYesNoAction(start, "Are you sure you want to delete this entry?", new SmartList<String>());
	}

	/**
	 * Needs a non-null event, as when editing. Finds the entry in the patient's list by the
	 * event's unique id and casts the match.
	 */
	private ChildDevelopmentalFirst findEntry(ClinicalNode patient)
	{
		SmartList<ChildDevelopmentalFirst> all = patient.getChildDevelopmentalFirst();
		ClinicalEntity result = ClinicalEntity.findByUniqueId(event.getUniqueId(), all);

		return (ChildDevelopmentalFirst) result;
	}

	/**
	 * Only the first file of a selection is used. An empty or null selection changes nothing, and
	 * a file with a size error shows that error and keeps the current image. Picking a valid image
	 * undoes an earlier clear.
	 */
	private Consumer<SmartList<SelectedFile>> imagePickerCallback()
	{
		return new Consumer<SmartList<SelectedFile>>()
		{
			@Override
			public void accept(SmartList<SelectedFile> items)
			{
				if (SmartList.isNullOrEmpty(items))
				{
					return;
				}

				SelectedFile file = items.first();
				String error = file.getSizeError();

				if (!StringUtils.isNullOrEmpty(error))
				{
					Dialogs.showLegacyDefaultKeyed(error);
					return;
				}

				imageBytes = file.getContent();
				imageCleared = false;

				imageView.setImage(imageBytes);
			}
		};
	}

	private boolean isEditing()
	{
		return (this.event != null);
	}

	public static void open(Milestone setupInfo, ChildDevelopmentalFirst event)
	{
		RecordEntryScreen screen = new RecordEntryScreen(setupInfo, event);
		ScreenRouter.openScreen(screen);
	}

	private void save()
	{
		Patient patient = Session.getActivePatient();

		String blobID = null;
		if (imageBytes != null)
		{
			// The image blob is saved first. On failure the method returns before any entry is
			// created or changed and before the patient is saved.
			blobID = CachedData.saveDocument(imageBytes, "childDevFirst.jpg");
			if (StringUtils.isNullOrEmpty(blobID))
			{
				String message = "There was an error saving your new picture. Please use a different image and try again";
				Dialogs.showLegacyLocalizedKeyed(message);
				return;
			}
		}

		// Editing reuses the patient's existing entry; a new entry gets a fresh Event for the
		// chosen date and is added to the patient.
		ChildDevelopmentalFirst target = null;

		if (isEditing())
		{
			target = findEntry(patient);
		}
		else
		{
			// The precision is set on the date before the event is built from it.
			date.setPrecision((byte) 1);

			Event event = Event.createForDate(patient, null, date);
			target = ChildDevelopmentalFirst.createAndAdd(patient, event);
		}

		target.setType(this.setupInfo.getCode());

		// Only custom milestones store the typed name.
		if (this.setupInfo.isCustom())
		{
			target.setCustomName(customName);
		}

		target.setNoteTextValue(this.notes, patient);

		// For example, a photo picked after a clear leaves imageCleared false, so the new blob id
		// is set and the clear branch is skipped.
		if (imageBytes != null)
		{
			target.setPhotoBlobId(blobID);
		}
		else if (imageCleared)
		{
			// The old cached document is deleted only when an id is present; the id is then set to
			// empty in both cases.
			String oldID = target.getPhotoBlobId();
			if (!StringUtils.isNullOrEmpty(oldID))
			{
				CachedData old = CachedData.findById(oldID);
				RecordService.getInstance().deleteStorable(old);
			}

			target.setPhotoBlobId("");
		}

		target.markDirtyForSave();

		// The screen pops only in this callback, after the patient save finishes.
		Session.savePatientThen(patient, true, new Runnable()
		{
			@Override
			public void run()
			{
				popOrFinish();
			}
		});
	}

	/**
	 * Chooses what to show in this order: the picked bytes, then the stored photo of an edited
	 * entry that was not cleared, then the milestone icon path.
	 */
	private void showImage()
	{
		if (imageBytes != null)
		{
			SmartList<byte[]> list = SmartList.singleton(imageBytes);
			ImageListPanel.showImageBytes("Photo Viewer", list);
		}
		else if (isEditing() && !imageCleared && !StringUtils.isNullOrEmpty(event.getPhotoBlobId()))
		{
			SmartList<String> list = SmartList.singleton(event.getPhotoBlobId());
			ImageListPanel.showImageUrls("Photo Viewer", list);
		}
		else
		{
			SmartList<String> list = SmartList.singleton(setupInfo.getIconName());
			ImageListPanel.showImagePaths("Photo Viewer", list);
		}
	}

    /**
     * Sets the field state after the superclass runs. The date is editable only for new entries,
     * the description is shown and enabled only for custom milestones, and the title is used only
     * for non-custom ones.
     */
    @Override
	public void hideFabButton()
	{
		super.hideFabButton();

		dateField.setPxEnabled(!isEditing());

		descriptionField.setVisible(setupInfo.isCustom());
		descriptionField.setPxEnabled(setupInfo.isCustom());

		String title = "";
		if (!setupInfo.isCustom())
		{
			title = setupInfo.getTitle();
		}

		titleLabel.setTextOrHide(title);

		// Audit-trail header is irrelevant for new entries.
		String who = "";

		if (this.event != null)
		{
			Event event = this.event.getEvent();

			// The recorder line appears when the event cannot be marked in error or is not
			// removed; only an event that both can be marked and is removed shows no caption.
			if (!event.canBeMarkedInError() || !event.isEventRemoved())
			{
				String name = event.getDoneByName();
				who = Localizer.formatObject("Recorded by {0}", name);
			}
		}

		captionLabel.setTextOrHide(who);

		if (imageBytes != null)
		{
			imageView.setImage(imageBytes);
		}
		else
		{
			// With no picked bytes, ChildDevelopmentalFirst.loadImage loads the stored photo or
			// the icon; it receives a null event for new entries.
			ChildDevelopmentalFirst.loadImage(this.event, setupInfo, imageView);
		}

		// Runs last, so it overrides the description enabling above: when editing, the description
		// and notes are not enabled.
		if (isEditing())
		{
			descriptionField.setPxEnabled(false);
			notesField.setPxEnabled(false);
		}
	}

	public String getCustomName()
	{
		return customName;
	}

	public DateTime getDate()
	{
		return this.date;
	}

	public String getNotes()
	{
		return this.notes;
	}

    /**
     * The Remove entry is offered only when editing an event that can be marked in error.
     */
    @Override
	public SmartList<MenuEntry> getToolbarButtonsImpl()
	{
		SmartList<MenuEntry> add = new SmartList();

		if (isEditing() && event.getEvent().canBeMarkedInError())
		{
			MenuEntry immunisations = MenuEntry.createFromName(null, "Remove", MenuEntry.Visibility.OVERFLOW_ONLY, true);
			add.add(immunisations);
		}

		return add;
	}

    /**
     * Custom milestones need a description, and the date must not be before the background
     * patient's birth date; each failure shows its own dialog.
     */
    @Override
	protected boolean isValid()
	{
		if (!super.isValid())
		{
			return false;
		}

		if (setupInfo.isCustom() && StringUtils.isNullOrEmpty(customName))
		{
			Dialogs.showLegacyTextOnly("You must enter a description");
			return false;
		}

		ClinicalNode patient = Session.getBackgroundPatient();
		DateTime dob = patient.getBirthDate();

		if (date.isBefore(dob))
		{
			Dialogs.showLegacyTextOnly("The selected date is before the date of birth");
			return false;
		}

		return true;
	}

    /**
     * Save runs only after isValid passes. The two photo actions open the platform picker with the
     * same callback and differ only in the source.
     */
    @Override
	public boolean handleUnknownAction(String action)
	{
		boolean result = true;

		if (action.equals("Save"))
		{
			if (isValid())
			{
				save();
			}
		}
		else if (action.equals("Remove"))
		{
			confirmDelete();
		}
		else if (action.equals("ImageClicked"))
		{
			showImage();
		}
		else if (action.equals("Take New Photo"))
		{
			PlatformActions c = AppFacade.getController();
			c.showSelectionDialog(imagePickerCallback(), SelectSource.TAKE_PHOTO, 1000, false);
		}
		else if (action.equals("Select From Gallery"))
		{
			PlatformActions c = AppFacade.getController();
			c.showSelectionDialog(imagePickerCallback(), SelectSource.SELECT_IMAGE, 1000, false);
		}
		else if (action.equals("Clear Image"))
		{
			clearImage();
		}
		else
		{
			result = false;
		}

		return result;
	}

	public void setCustomName(String value)
	{
		this.customName = value;
	}

	public void setDate(DateTime date)
	{
		this.date = date;
	}

	public void setNotes(String value)
	{
		this.notes = value;
	}

    /**
     * The photo buttons and the Save button exist only for new entries; when editing, building the
     * layout instead marks the event viewed. The description has a maximum length of 50 and the
     * notes 6000, and the date is mandatory and does not allow future dates.
     */
    @Override
	public ViewItem createLayout()
	{
		Orientation vert = Orientation.VERTICAL;
		LayoutContainer layout = createHorizontalPanel(vert);

		titleLabel = createTextWithLines(0);
		titleLabel.setStyle(TextStyle.TITLE);
		layout.addAligned(titleLabel, Alignment.CENTRED);

		captionLabel = createTextWithLines(0);
		captionLabel.setStyle(TextStyle.CAPTION_SUMMARY);
		layout.addAligned(captionLabel, Alignment.CENTRED);

		imageView = createFullWidthImage(250);
		imageView.setOnAction("ImageClicked", this);
		layout.addChild(imageView);

		if (!isEditing())
		{
			LayoutContainer p = createHorizontalPanel(Orientation.HORIZONTAL);
			layout.addChild(p);

			IconSize s = IconSize.MEDIUM;
			IconColour c = IconColour.PRIMARY;

			IconWidget take = createImageButton("file_from_camera", s, c);
			take.setOnAction("Take New Photo", this);
			p.addChild(take);

			IconWidget select = createImageButton("file_from_gallery", s, c);
			select.setOnAction("Select From Gallery", this);
			p.addChild(select);

			IconWidget clear = createImageButton("clear", s, c);
			clear.setOnAction("Clear Image", this);
			p.addChild(clear);
		}

		String descriptionLabel = "Description";
		descriptionField = createToggleTx(false, descriptionLabel);
		descriptionField.setSourceProperty("CustomName");
		descriptionField.setMaximumLength(50);
		layout.addChild(descriptionField);

		String dateLabel = "Date";
		dateField = createDatePickerTx(DatePicker2.PickerMode.DATE, dateLabel);
		dateField.setSourceProperty("Date");

		dateField.setAllowFuture(false);
		dateField.setAllowPast(true);

		dateField.setMandatory(true);

		layout.addChild(dateField);

		String notesLabel = "Notes";
		notesField = createToggleTx(true, notesLabel);
		notesField.setSourceProperty("Notes");
		notesField.setMaximumLength(6000);

		layout.addChild(notesField);

		if (isEditing())
		{
			event.markViewed();
		}
		else
		{
			String text = "Save";
			TextDisplayable save = createButtonTx(Emphasis.HIGH_EMPHASIS, text);
			layout.addChild(save);
		}

		return layout;
	}

    @Override
	public Object fetchRefreshData()
	{
		return null;
	}

    /**
     * The screen is not refreshable, so the refresh fetch and result methods do nothing.
     */
    @Override
	public boolean getRefreshable()
	{
		return false;
	}

    @Override
	public void onRefreshResult(Object data)
	{
	}
}
