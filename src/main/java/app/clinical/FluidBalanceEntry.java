/*
 * Holds one fluid balance record linked to an event: a direction type, a category choice ID, a
 * signed millilitre quantity and an estimated flag, all read from and written to XML attributes.
 * createFromChoice builds an entry from a PrunitChoice, whose numeric type string picks the stored
 * type. The same type strings pick which user preset text supplies volume presets. The category ID
 * is reported to the reference scanner as a key to ignore.
 */
package app.clinical;

public class FluidBalanceEntry extends AbstractEventLink implements ItemQuantity, Marker, ResultHandler {
	public static final KeyExtractor<String, FluidBalanceEntry> categoryIdExtractor = new KeyExtractor<String, FluidBalanceEntry>() {
		@Override
		public String keyOf(FluidBalanceEntry entry) {
			return entry.getFluidBalanceCategoryId();
		}
	};

	// The category is a unique reference to the choice (from which the desc is pulled).
	private int type = -1;
	private String fluidBalanceCategoryId = "";
	private long quantityMillilitres = 0;
	private boolean estimated = false;

	/**
	 * Parses the choice type as a long, with -1 if unparsable. Types 327 and 338 both read the
	 * input presets preference and 328 reads the output one; any other type logs a warning and
	 * returns an empty list without parsing.
	 */
	public static SmartList<FluidVolume> getPresetsForPrunitChoice(PrunitChoice choice) {
		Organisation user = AppState.getUserProfile();
		String type = choice.getType();
		long typeVal = LongUtil.parseLongOrDefault(type, -1);
		String preference = null;
		if (typeVal == 327L) {
			preference = user.getPreferenceText("FluidBalanceInputPresets");
		}
		else if (typeVal == 328L) {
			preference = user.getPreferenceText("FluidBalanceOutputPresets");
		}
		else if (typeVal == 338L) {
			preference = user.getPreferenceText("FluidBalanceInputPresets");
		}
		else {
			Logger.logWarning("Unhandled prunit choice type, not incoming or outgoing. type=" + type);
			return new SmartList<FluidVolume>();
		}
		return FluidBalanceText.parseEntries(preference);
	}

	/**
	 * Populates the category ID and type immediately.
	 */
	public static FluidBalanceEntry createFromChoice(PrunitChoice fluidChoice, Event link) {
		FluidBalanceEntry entry = new FluidBalanceEntry();
		String type = fluidChoice.getType();
		entry.setFluidBalanceCategoryId(fluidChoice.getUniqueId());
		long typeVal = LongUtil.parseLongOrDefault(type, -1);
		// Maps choice types to stored types: 327 to 0, 328 to 1, 338 to 2. An unknown type leaves
		// type at -1, but the entry is still linked to the event and marked new.
		if (typeVal == 327L) {
			entry.setType(0);
		}
		else if (typeVal == 328L) {
			entry.setType(1);
		}
		else if (typeVal == 338L) {
			entry.setType(2);
		}
		else {
			Logger.logWarning("Unhandled prunit choice type, not incoming or outgoing. type=" + type);
		}

		entry.setEvent(link);

		entry.markNew();
		return entry;
	}

	public static boolean hasIncomingPresets() {
		// True when the query finds at least one choice of type 338.
		SmartList<PrunitChoice> incoming = PrunitChoice.queryChoices(Long.toString(338L), true);
		return !SmartList.isNullOrEmpty(incoming);
	}

	@Override
	public void readFields(XmlTag root) {
		type = root.getIntOr("Type", -1);
		fluidBalanceCategoryId = root.getAttributeValue("PcFluidBalanceCategoryUid");
		// A missing quantity reads as -1, not the field default of 0.
		quantityMillilitres = root.getLongOr("QuantityMillilitres", -1L);
		estimated = root.getBooleanAttr("Estimated");
	}

	@Override
	public void writeFields(XmlTag root, boolean partial) {
		root.setInt("Type", type);
		root.setAttribute("PcFluidBalanceCategoryUid", fluidBalanceCategoryId);
		root.setLong("QuantityMillilitres", quantityMillilitres);
		root.setYesFlag("Estimated", estimated);
	}

	@Override
	public String getCategoryDesc() {
		return PrunitChoice.getChoiceName(fluidBalanceCategoryId);
	}

	public String getDescription() {
		return FluidBalanceText.describe(this);
	}

	@Override
	public boolean getEstimated() {
		return isEstimated();
	}

	public String getFluidBalanceCategoryId() {
		return fluidBalanceCategoryId;
	}

	@Override
	public long getQuantityMillilitres() {
		return quantityMillilitres;
	}

	public long getQuantityMillilitresAbs() {
		return Math.abs(quantityMillilitres);
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public FluidBalanceEntry newEmptyInstance() {
		return new FluidBalanceEntry();
	}

	/**
	 * @return the estimated
	 */
	public boolean isEstimated() {
		return estimated;
	}

	public void setEstimated(boolean estimated) {
		this.estimated = estimated;
	}

	public void setFluidBalanceCategoryId(String fluidBalanceCategoryId) {
		this.fluidBalanceCategoryId = fluidBalanceCategoryId;
	}

	public void setQuantityMillilitres(long quantityMillilitres) {
		this.quantityMillilitres = quantityMillilitres;
	}

	/**
	 * Depends on type already being set, so call setType or createFromChoice first, or a type-1
	 * volume is stored positive. E.g. type 1 with 250 stores -250, and getQuantityMillilitresAbs
	 * gives 250 back.
	 */
	public void setQuantityMillilitresAbs(long volumeMlAbs) {
		// Outgoing quantities are stored as negative values.
		if (type == 1) {
			setQuantityMillilitres(-volumeMlAbs);
		}
		else {
			setQuantityMillilitres(volumeMlAbs);
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void handleResult(EntityReferenceScanner scanner) {
		scanner.addIgnoredKey(fluidBalanceCategoryId);
	}

	@Override
	public String getTagName() {
		return "FluidBalanceEntry";
	}

}
