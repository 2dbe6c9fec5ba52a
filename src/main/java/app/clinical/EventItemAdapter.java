/*
 * Turns a mixed list of clinical-record items into card views for a list screen: headings, event
 * groups, expandable note rows, HTML sections, end markers and section titles. getItemViewType
 * gives each item a type code from 0 to 6, and createLayout, bindItem, getSwipeAction,
 * getItemText, getItemTags and getActionSource all branch on that code. getActionSource posts
 * per-item action strings, and onUnexpectedAction routes the chosen one to the remove, flag,
 * show-in-record and details handlers. Each note row keeps its own expanded flag, and
 * toggleExpansion inserts or removes that row's child rows directly after it in the adapter's
 * list.
 */
package app.clinical;

import java.util.ArrayList;

public class EventItemAdapter extends ListAdapter<ViewItem, Object> {
    /**
     * Used in two ways. isDefault decides whether infinite scrolling is on, and a
     * JournalInfiniteScrollSettings instance is what lets multi-item events be removed or flagged
     * from this screen. getEnableInfiniteScrolling calls a method on it directly, so the
     * constructor argument must be non-null before that is called.
     */
    private NavigationAction scrollSettings = null;

    public EventItemAdapter(Screen screen, NavigationAction scrollSettings) {
        // The adapter starts with a new, empty SmartList. Rows arrive later through addItemsAt and
        // through getNextRowsForInfiniteScroll.
        super(screen, new SmartList());
        this.scrollSettings = scrollSettings;
    }

    /**
     * The details action is offered only when the group has an event, which is the case
     * showEventDetails expects.
     */
    private void addViewDetailsAction(PropertyNotifier actions, EventGroup group) {
        if (group.getEvent() != null) {
            actions.post("View event details");
        }
    }

    /**
     * Posts at most one of Remove, Flag as incorrect or Flag as correct, and nothing for a null
     * group. A group where isNewEvent holds gets Remove. A group that canCancelEvent and has no
     * IncorrectDataFlag gets Flag as incorrect. If it has a flag whose insert mode is off, it gets
     * Flag as correct, and a flag still in insert mode gets nothing.
     */
    private void addRemoveAndFlagActions(PropertyNotifier actions, EventGroup group) {
        if (group == null) {
            return;
        }

        if (group.isNewEvent()) {
            actions.post("Remove");
        } else if (group.canCancelEvent()) {
            final ClinicalEntity flag = IncorrectDataFlag.findFlag(group.getEvent());
            if (flag == null) {
                actions.post("Flag as incorrect");
            } else if (!flag.getInsertMode()) {
                actions.post("Flag as correct");
            }
        }
    }

    /**
     * True only when the group's event has more than one child event: three child events give
     * true, one gives false, and a null event counts as not multiple.
     */
    private boolean hasMultipleItems(EventGroup group) {
        final Event event = group.getEvent();
        return (event != null) && (SmartList.sizeOf(event.getChildEventList()) > 1);
    }

    /**
     * Only rows that have child rows and no title icon are affected. Rows that are already
     * expanded are left alone, so calling this twice does not toggle a row shut again.
     */
    private void expandIfCollapsed(ExpandableNoteRow row) {
      if (row.hasRows() && !row.hasTitleIcon()) {
        if (!row.isExpanded()) {
          toggleExpansion(row);
        }
      }
    }

    /**
     * Reads the child rows and their count before flipping the flag, redraws the row, then splices
     * children in or out just after it. Example: a collapsed row at index 4 with 3 children gets
     * them inserted at 5, 6 and 7; collapsing it again removes 3 items starting at index 5. This
     * depends on the children still sitting directly after the row when it collapses.
     */
    private void toggleExpansion(ExpandableNoteRow row) {
      final SmartList rows = row.getRows();
      final int rowCount = rows.size();
      int index = getItems().indexOf(row);
      final boolean expanded = row.isExpanded();
      row.setExpanded(!expanded);
      notifyItemChanged(index);
      if (expanded) {
        ++index;
        removeRange(index, rowCount);
      } else {
        ++index;
        addItemsAt(index, rows);
      }
    }

    /**
     * For a multi-item event, unless the scroll settings are a JournalInfiniteScrollSettings, this
     * only shows a message pointing to the Full Record. Otherwise group.deleteEvent runs as a
     * background task, and the failure message appears whenever BitUtils.isTrue does not accept
     * the returned Boolean.
     */
    private void flagAsCorrect(Object item) {
        final EventGroup group = asEventGroup(item);
        if (hasMultipleItems(group) && !(scrollSettings instanceof JournalInfiniteScrollSettings)) {
            Dialogs.showLegacyMessage("This event contains multiple items which aren't shown on this screen. Find the event in your Full Record to flag it as correct.");
        } else {
            BackgroundTasks.execute(new Provider<Boolean>() {
                @Override
                public Boolean get() {
                    return group.deleteEvent();
                }
            }, new Consumer<Boolean>() {
                @Override
                public void accept(Boolean success) {
                    if (!BitUtils.isTrue(success)) {
                        Dialogs.showLegacyLocalizedKeyed("Failed to flag item as correct.");
                    }
                }
            }, "UnflaggingEventAsIncorrect");
        }
    }

    /**
     * Uses the same multi-item gate as flagAsCorrect. If that passes, it asks a yes/no question
     * whose wording warns that every item in the event will be flagged when there are several.
     * IncorrectFlagDialogListener, passed as the dialog's listener, then asks for the reason.
     */
    private void flagAsIncorrect(Object item) {
        final EventGroup group = asEventGroup(item);
        final boolean multiple = hasMultipleItems(group);
        if (multiple && !(scrollSettings instanceof JournalInfiniteScrollSettings)) {
            Dialogs.showLegacyMessage("This event contains multiple items which aren't shown on this screen. Find the event in your Full Record to flag it as incorrect.");
        } else {
            final IncorrectFlagDialogListener listener = new IncorrectFlagDialogListener(this, group);
            if (multiple) {
                Dialogs.showLegacyYesNoAction(listener, "Do you want to flag this item as incorrect? Choosing Yes will flag all items recorded within the same event.", null);
            } else {
                Dialogs.showLegacyYesNoAction(listener, "Do you want to flag this item as incorrect?", null);
            }
        }
    }

    /**
     * An EventGroup is returned as it is, and an ExpandableNoteRow yields its model group. Any
     * other type logs a warning and returns null. A null item throws when getClass is called on
     * it.
     */
    private EventGroup asEventGroup(Object item) {
      EventGroup result = null;
      if (item instanceof EventGroup) {
        result = (EventGroup) item;
      } else if (item instanceof ExpandableNoteRow) {
        result = ((ExpandableNoteRow)item).getModel();
      } else {
        Logger.logWarning("Unhandled item type " + item.getClass());
      }
      return result;
    }

    /**
     * Uses the same multi-item gate and confirmation wording as flagging.
     * RemoveEventDialogListener is the yes/no listener and starts the background removal.
     */
    private void removeItem(Object item) {
        final EventGroup group = asEventGroup(item);
        final boolean multiple = hasMultipleItems(group);
        if (multiple && !(scrollSettings instanceof JournalInfiniteScrollSettings)) {
            Dialogs.showLegacyMessage("This event contains multiple items which aren't shown on this screen. Find the item in your Full Record to remove it.");
        } else {
            RemoveEventDialogListener listener = new RemoveEventDialogListener(this, group);
            if (multiple) {
                Dialogs.showLegacyYesNoAction(listener, "Do you want to remove this item? Choosing Yes will remove all items recorded within the same event.", null);
            } else {
                Dialogs.showLegacyYesNoAction(listener, "Do you want to remove this item?", null);
            }
        }
    }

    /**
     * Scrolls the single MedicalRecordScreen instance to this group. getActionSource offers this
     * action only for event-group items on a searchable screen.
     */
    private void showInFullRecord(Object item) {
      final EventGroup group = asEventGroup(item);
      MedicalRecordScreen.getInstance().scrollToEvent(group);
    }

    /**
     * Builds the message from the trimmed done-by name. An entered-at line is appended only when
     * the creation time differs from the event time, so an event dated one day but entered the
     * next shows both lines. toStringAndWipe is the last use of the builder.
     */
    private void showEventDetails(Object item) {
        final EventGroup group = asEventGroup(item);
        final Event event = group.getEvent();
        if (event != null) {
            StringBuilder builder = StringBuilders.newBuilder();
            builder.append(Localizer.formatObject("Done by: {0}", event.getDoneByName().trim()));
            final DateTime creationTime = event.getDtEventCreation();
            if (!creationTime.equals(event.getDtEvent())) {
                StringUtils.appendText(builder, Localizer.formatObjectInContext("Entered at: {0}", "Entered at <time>", creationTime.formatDateTime()));
            }
            Dialogs.showLongMessage(StringBuilders.toStringAndWipe(builder));
        } else {
            Logger.logWarning("Event is null when trying to show details - but I have added the \'View event details\' action to the menu builder. How!?");
        }
    }

    /**
     * Casts each item to the view class that createLayout builds for the same type code. Codes 4
     * and 5 are plain divider panels with no data to bind.
     */
    @Override
    public void bindItem(ViewItem view, Object item) {
        int type = getItemType(item);
        if (type == 0) {
            ((HeadingPanel)view).setHeading((String)item);
        } else {
          if (type == 1) {
              ((EventDetailsView)view).bindEvent((EventGroup)item);
          } else {
            if (type == 2) {
                ((ActionCard)view).updateCard((ExpandableNoteRow)item);
            } else {
              if (type == 3) {
                  ((ExtraHtmlSection)view).setExtraHtml((SmartList)item);
              } else {
                if (type == 4 || type == 5) {
                  // group and section ends have nothing to bind
                } else {
                  if (type == 6) {
                    ((EventDetailsHolder)view).setTitle((ShowcaseScreen.SectionTitle)item);
                  } else {
                    Logger.logWarning("Unhandled type " + type);
                  }
                }
              }
            }
          }
        }
    }

  /**
   * For a note row, the item text is its icon name, taken from getItemText. If that equals the
   * content's non-empty title icon, the content is refreshed; if it is "ExpandOrCollapse", the row
   * toggles. Anything else falls through to the default handler. The title-icon check runs first,
   * so it wins whenever both strings match.
   */
  @Override
  public void onPrimaryAction(Object item) {
    int type = getItemType(item);
    if (type == 2) {
      String text = getItemText(item);
      ExpandableNoteRow row = (ExpandableNoteRow) item;
      NoteContent content = row.getItem();
      String titleIcon = content.getTitleIcon();
      if (!StringUtils.isNullOrEmpty(titleIcon) && text.equals(titleIcon)) {
        content.refresh();
        return;
      }
      if (text.equals("ExpandOrCollapse")) {
        toggleExpansion(row);
        return;
      }
    }
    super.onPrimaryAction(item);
  }

  /**
   * When an event header's view is recycled, this walks forward from its position. It collects as
   * many ExpandableNoteRow items as the group has visible plus linked items, skipping other item
   * types, then expands each one that is collapsed. Example: a group at position 10 with 2 visible
   * and 1 linked item collects the next 3 note rows after position 10.
   */
  @Override
  public void onViewRecycled(int position) {
    Object item = getItemAt(position);
    if (getItemType(item) == 1) {
      EventGroup group = (EventGroup) item;
      SmartList<ItemDetail> visible = new SmartList<>(group.getVisibleItems());
      visible.addAll(group.getLinkedItems());
      ArrayList<ExpandableNoteRow> rows = new SmartList<>();
      int max = visible.size();
      // collect the rows that follow this event, one per contained item
      while (rows.size() < max) {
        ++position;
        item = getItemAt(position);
        if (item instanceof ExpandableNoteRow) {
          rows.add((ExpandableNoteRow) item);
        }
      }
      for (int i = 0; i < rows.size(); ++i) {
        ExpandableNoteRow row = rows.get(i);
        expandIfCollapsed(row);
      }
    }
  }

  /**
   * Action strings must match exactly the ones posted by getActionSource and
   * addRemoveAndFlagActions. For note rows, any other action goes first to matchesFilter, and only
   * actions the row does not match reach the default handler.
   */
  @Override
  public void onUnexpectedAction(String action, Object item) {
    if (action.equals("Remove")) {
      removeItem(item);
    } else if (action.equals("Flag as incorrect")) {
      flagAsIncorrect(item);
    } else if (action.equals("Flag as correct")) {
      flagAsCorrect(item);
    } else if (action.equals("Show in full record")) {
      showInFullRecord(item);
    } else if (action.equals("View event details")) {
      showEventDetails(item);
    } else if (getItemType(item) == 2) {
      final ExpandableNoteRow row = (ExpandableNoteRow)item;
      if (!row.matchesFilter(action, getScreen())) {
        super.onUnexpectedAction(action, item);
      }
    } else {
      super.onUnexpectedAction(action, item);
    }
  }

  /**
   * Infinite scrolling is on only when the scroll settings report isDefault.
   */
  @Override
  public boolean getEnableInfiniteScrolling() {
    return scrollSettings.isDefault();
  }

  /**
   * Lists every code that getItemViewType can return. A new item type needs matching branches in
   * createLayout, bindItem, getSwipeAction and the other type switches.
   */
  @Override
  public int[] getItemTypes() {
    return new int[]{0, 1, 2, 3, 4, 5, 6};
  }

  /**
   * The owning screen must be a ShowcaseScreen, or this cast throws ClassCastException.
   */
  @Override
  public SmartList<Object> getNextRowsForInfiniteScroll() {
    return ((ShowcaseScreen)getScreen()).getNextRowsForInfiniteScroll();
  }

  /**
   * Group ends and section ends share one layout: a vertical panel with no item gap, a tiny bottom
   * gap and a white divider. An unknown code logs a warning and returns null.
   */
  @Override
  public ViewItem createLayout(Screen screen, int type) {
    LayoutContainer panel;
    ViewItem result = null;
    if (type == 0) {
      result = new HeadingPanel(screen);
    } else if (type == 1) {
      result = new EventDetailsView(screen);
    } else if (type == 2) {
      result = new ActionCard(screen);
    } else if (type == 3) {
      result = new ExtraHtmlSection(screen);
    } else if (type == 4 || type == 5) {
      panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      panel.setItemGap(Spacing.NONE);
      panel.setBottomGap(Spacing.TINY);
      panel.addChild(screen.createDividerWhite());
      result = panel;
    } else if (type == 6) {
      result = new EventDetailsHolder(screen);
    } else {
      Logger.logWarning("Unexpected item type: " + type);
    }
    return result;
  }

  /**
   * Returns a card position, not a swipe action. The event header is the top of the card, note
   * rows and HTML sections are the middle, and the group end is the bottom, so one group renders
   * as one card. Headings, section ends and titles get null.
   */
  @Override
  public ListView2.CardPosition getSwipeAction(int type) {
    ListView2.CardPosition result;
    ListView2.CardPosition noPosition = null;
    if (type == 1) {
      result = ListView2.CardPosition.CARD_TOP;
    } else if (type == 2 || type == 3) {
      result = ListView2.CardPosition.CARD_MIDDLE;
    } else if (type == 4) {
      result = ListView2.CardPosition.CARD_BOTTOM;
    } else {
      result = noPosition;
    }
    return result;
  }

  /**
   * Checks run in order: the four instanceof tests first, then equality with the two end markers,
   * then the SectionTitle test. An unrecognised item logs a warning and falls back to 0, the
   * heading code.
   */
  @Override
  public int getItemViewType(Object item) {
    int result = 0;
    if (item instanceof String) {
      result = 0;
    } else if (item instanceof EventGroup) {
      result = 1;
    } else if (item instanceof ExpandableNoteRow) {
      result = 2;
    } else if (item instanceof SmartList) {
      result = 3;
    } else if (item.equals(ShowcaseScreen.EVENT_GROUP_END)) {
      result = 4;
    } else if (item.equals(ShowcaseScreen.SECTION_END)) {
      result = 5;
    } else if (item instanceof ShowcaseScreen.SectionTitle) {
      result = 6;
    } else {
      Logger.logWarning("Unexpected item: " + item);
    }
    return result;
  }

  /**
   * Note rows answer with their icon name, which onPrimaryAction compares with the title icon and
   * with "ExpandOrCollapse". Every other type uses the default text, and codes outside 0 to 6 are
   * also logged.
   */
  @Override
  public String getItemText(Object item) {
    int type = getItemType(item);
    if (type != 0 && type != 1 && type != 4 && type != 5 && type != 6) {
      if (type == 2) {
        return ((ExpandableNoteRow)item).getIconName();
      }
      if (type != 3) {
        Logger.logWarning("Unhandled type " + type);
      }
    }
    return super.getItemText(item);
  }

  /**
   * A heading's tag is its own text. An event group is tagged with its event date string and
   * display name, plus the name, display text and tag values of each visible or linked item, all
   * resolved for the foreground patient. Other types get an empty list. Each ItemDetail is cast to
   * NoteContent, so those items must be NoteContent instances.
   */
  @Override
  protected SmartList<String> getItemTags(Object item) {
    SmartList<String> result;
    int type = getItemType(item);
    if (type == 0) {
      result = SmartList.singleton((String) item);
    } else {
      if (type == 1) {
        final EventGroup group = (EventGroup)item;
        final SmartList<String> tags = SmartList.of(new String[]{group.getDtEvent().toString(), group.getDisplayName()});
        final Patient patient = Session.getForegroundPatient();
        SmartList<ItemDetail> items = new SmartList<>(group.getVisibleItems());
        items.addAll(group.getLinkedItems());
        for (int i = 0; i < items.size(); ++i) {
          NoteContent content = (NoteContent)items.get(i);
          tags.addAllArray(new String[]{content.getNameFor(patient), content.getDisplayText(patient)});
          tags.addAll(new SmartList<>(content.getTagValues(patient)));
        }
        result = tags;
      } else {
        if (type != 2 && type != 3 && type != 4 && type != 5 && type != 6) {
          Logger.logWarning("Unhandled type " + type);
        }
        result = new SmartList<>();
      }
    }
    return result;
  }

  /**
   * Headings, end markers and titles get an empty action source, and so do HTML sections. Event
   * headers get the details, remove and flag actions, plus Show in full record when the screen is
   * searchable. Note rows get the same event actions for their model group, followed by whatever
   * row.addDetails adds.
   */
  @Override
  public PropertyNotifier<Object> getActionSource(Object item) {
      final PropertyNotifier<Object> actions = new PropertyNotifier<>(item, this);
      final int type = getItemType(item);
      if (((type != 0) && (type != 4)) && ((type != 5) && (type != 6))) {
        if (type == 1) {
            final EventGroup group = (EventGroup) item;
            addViewDetailsAction(actions, group);
            addRemoveAndFlagActions(actions, group);
            if (((ShowcaseScreen) getScreen()).isSearchable()) {
                actions.post("Show in full record");
            }
        } else if (type == 2) {
            final ExpandableNoteRow row = (ExpandableNoteRow) item;
            final EventGroup group = row.getModel();
            addViewDetailsAction(actions, group);
            addRemoveAndFlagActions(actions, group);
            row.addDetails(actions, (ShowcaseScreen) getScreen());
        } else if (type != 3) {
            Logger.logWarning("Unhandled type " + type);
        }
      }
      return actions;
    }

  @Override
  public String getGhostText() {
    return "";
  }

  /**
   * The view for type 6, showing a section title as grey body text centred in a padded vertical
   * panel. The constructor calls initLayout, which creates text, so setTitle can only be used
   * after construction.
   */
  private static class EventDetailsHolder
          extends AbstractCompoundWidget {
    private StyledText text = null;

    public EventDetailsHolder(Screen screen) {
      super(screen);
      initLayout();
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
      text = screen.createTextWithLines(0);
      text.setStyle(StyledText.TextStyle.BODY_GREY);
      final LayoutContainer panel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      panel.setPadding(Spacing.MEDIUM_SMALL, Spacing.SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM);
      final LayoutContainer row = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
      row.addChild(text);
      panel.addAligned(row, LayoutContainer.Alignment.CENTRED);
      return panel;
    }

    public void setTitle(ShowcaseScreen.SectionTitle sectionTitle) {
      final String title = sectionTitle.getTitle();
      text.setText(title);
    }
  }
}
