package app.clinical;

	/**
	 * Represents the sharing consent state of a patient's data.
	 */
	public enum ShareConsentState {

		VERIFICATION_REQUIRED,
		VERIFICATION_NOT_REQUIRED,
		SHARE_IN_PROHIBITED_CONSENT_OVERRIDE_ALLOWED,
		SHARE_IN_PROHIBITED_CONSENT_OVERRIDE_PROHIBITED;

		/**
		 * Parsing of an enum instance from string.
		 * Returns null if the argument is empty; throws IllegalArgumentException if it does not
		 * correspond to any expected value.
		 *
		 * @param state - State value string
		 * @return - ShareConsentState value based on the given string.
		 *
		 */
		public static ShareConsentState fromString(String state) {
			// Non-empty input must match a constant name exactly. Together with nameOrEmpty this
			// round-trips: a null state becomes "" and then null again.
			return !(StringUtils.isNullOrEmpty(state,false)) ? valueOf(state) : null;
		}

		/**
		 * Get the name of the given state, or "" if it is null.
		 * Helper method for use with nullable ShareConsentState objects.
		 *
		 * @param state - may be null
		 * @return - the name of the given state, or "" if it is null.
		 */
		public static String nameOrEmpty(ShareConsentState state) {
			return state != null ? state.name() : "";
		}
	}
