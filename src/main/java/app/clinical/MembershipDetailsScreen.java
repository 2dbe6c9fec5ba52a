package app.clinical;

/*
 Extendable screen for showing membership details and pricing schemes.

 Each implementation provides its own getter methods and sections:

 getHeadingTitle        - top of the screen, under the membership image
 addHeaderSection       - directly under the title
 addAccountSection      - after the header section
 addFooterSection       - appears at the bottom

 Common code displays the pricing schemes, with per-scheme notes provided by the subclasses.
 */
public abstract class MembershipDetailsScreen extends Screen
{
	/**
	 * A PatientAccount gives a top-up screen and a MembershipTemplate a membership screen;
	 * anything else, including null, gives null, and callers must handle that.
	 */
	public static MembershipDetailsScreen createMembershipScreen(final Object membershipHolder)
	{
		if (membershipHolder instanceof PatientAccount)
		{
			AccountTopUpScreen accountScreen = new AccountTopUpScreen();
			accountScreen.setAccount((PatientAccount)membershipHolder);
			return accountScreen;
		}
		else if (membershipHolder instanceof MembershipTemplate)
		{
			MembershipScreen menbershipScreen = new MembershipScreen();
			menbershipScreen.setMembershipTemplate((MembershipTemplate)membershipHolder);
			return menbershipScreen;
		}
		return null;
	}

	{
		// Instance initializer, so every subclass gets this title before its own constructor body
		// runs.
		setTitleFormatted("Membership Details");
	}

	/**
	 * Both dates are formatted even when unset. If both are unset, the "Applies from" wording is
	 * used.
	 */
	public String describePeriod(final DateTime from, final DateTime until)
	{
		String start = from.formatDate();
		String end = until.formatDate();
		if (until.isNotSet())
		{
			return Localizer.formatObject("Applies from {0}", start);
		}
		else if (from.isNotSet())
		{
			return Localizer.formatObject("Applies until {0}", end);
		}
		else
		{
			return Localizer.formatTwoObjects("Applies {0} to {1}", start, end);
		}
	}

	// Common layout that calls the different sections of the implementation to customise the information shown
	@Override
	public ViewItem createLayout()
	{
		LayoutContainer layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		// Add image
		IconWidget membershipIcon = createImage(100, 50, "membership_card_1");
		layout.addAligned(membershipIcon, LayoutContainer.Alignment.CENTRED);

		// Add main title specific to each membership
		StyledText titleWidget = createTextLines(getHeadingTitle(), 0);
		titleWidget.setStyle(StyledText.TextStyle.TITLE);
		layout.addAligned(titleWidget, LayoutContainer.Alignment.CENTRED);

		// Add sections
		addHeaderSection(layout);
		addAccountSection(layout);
		// Section order is fixed here: header, account, pricing, footer.
		addPricingSection(layout);
		addFooterSection(layout);

		return layout;
	}

	@Override
	public boolean getRefreshable()
	{
		return false;
	}

	@Override
	public Object fetchRefreshData()
	{
		return null;
	}

	@Override
	public void onRefreshResult(final Object refreshData)
	{
		// Do nothing here
	}

	public abstract Object getBackingData();

	public abstract String getHeadingTitle();

	public abstract SmartList<PricingScheme> getPricingSchemes();

	public abstract void addHeaderSection(LayoutContainer layout);

	public abstract void addAccountSection(LayoutContainer layout);

	public abstract void addFooterSection(LayoutContainer layout);

	public abstract String getSchemeNote(final PricingScheme scheme);

	private void addPricingSection(LayoutContainer layout)
	{
		SmartList<PricingScheme> availableSchemes = getPricingSchemes();
		// A null or empty list adds no pricing panel at all.
		if (!SmartList.isEmpty(availableSchemes))
		{
			RowWrapper pricingPanel = createPanel(LayoutContainer.Orientation.VERTICAL);
			pricingPanel.setHasDivider(true);

			layout.addChild(pricingPanel);

			for (int i = 0; i < availableSchemes.size(); i++)
			{
				PricingScheme pricingScheme = availableSchemes.get(i);
				LayoutContainer schemeLayout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

				// Build price label: use the percentage if the fixed price is zero, else the fixed price
				String amountValue;
				Money fixedPrice = pricingScheme.getFixedPrice();
				Money percentage = pricingScheme.getPercentage();
				// A zero fixed price shows the percentage with "%" appended; a fixed price of 25
				// shows as 25.00. Either is followed by the pricing type name.
				if (fixedPrice.isZero())
				{
					amountValue = percentage.formatWithSign(2, false) + "%";
				}
				else
				{
					amountValue = fixedPrice.formatDecimals(2);
				}

				StyledText priceLabel = createBodyLabel(amountValue +
					" " + PricingUtil.getPricingTypeName(pricingScheme.getType()));
				schemeLayout.addChild(priceLabel);

				String note = getSchemeNote(pricingScheme);
				// Null or blank notes add no widget under the price.
				if (!StringUtils.isNullOrBlank(note))
				{
					StyledText noteWidget = createTextLines(note, 0);
					schemeLayout.addChild(noteWidget);
				}

				pricingPanel.addChild(createRow("patientrecord_discount", pricingScheme.getName(), schemeLayout, false));
			}
		}
	}
}
