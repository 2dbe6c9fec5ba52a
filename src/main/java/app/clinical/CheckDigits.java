package app.clinical;

import java.util.zip.CRC32;

/**
 * Methods for crcNumber checksums.
 */
public class CheckDigits {
	/**
	 * Appends a checksum to the tail of a long integer value. The length of the string (including the checksum)
	 * is given by the totalLength parameter.
	 * @param value Original value to be appended to.
	 * @param totalLength length of the value once checksum has been appended.
	 * @return original number with appended checksum as long integer.
	 */
	public static long appendCheckDigit(final long value, final int totalLength) {
		String originalString = Long.toString(value);
		int originalLength = originalString.length();
		int newLength = totalLength - 1;

		// The value's digits, including any minus sign, must fit in totalLength - 1.
		if (originalLength > newLength) {
			throw new RuntimeException("Original length = " + originalLength + " , but need to add a check digit and pad to " + totalLength);
		}

		originalString = StringUtils.pad(originalString,newLength,'0',false);
		// Long.parseLong would drop a leading '0' and shorten the result. Replacing it with '3'
		// keeps totalLength digits, but the result then no longer starts with the original digits.
		if (originalString.charAt(0) == '0') {
			// avoid a leading zero by replacing it with 3
			originalString = "3" + originalString.substring(1);
		}
		return Long.parseLong(originalString + computeCheckDigit(originalString));
	}

	/**
	 * Compute the check digit for this numeric string (Luhn algorithm). Only numeric values are supported for now.
	 * @param string value to produce digit for.
	 * @return calculated check digit, or 0 if the string is empty.
	 */
	public static int computeCheckDigit(final String string) {
		int length = string.length();
		boolean multiplyDigit = true;
		int sum = 0;
		// Doubling starts at the rightmost digit because the check digit goes to its right. For
		// example, "7992739871" has a sum of 67, and (67 * 9) % 10 gives check digit 3.
		for (int i = length - 1; i >= 0; i--) {
			// A non-digit character, including '-', throws NumberFormatException.
			int digit = Integer.parseInt("" + string.charAt(i));
			if (multiplyDigit) {
				digit *= 2;
			}

			// First reduce to its digit sum, which is subtracting 9 if greater than 9.
			// Then add this digit sum to a sum of the digits in the number.
			if (digit > 9) {
				digit-= 9;
			}
			sum += digit;
			multiplyDigit = !multiplyDigit;
		}
		// This equals (10 - sum % 10) % 10. An empty string gives 0.
		return (sum * 9) % 10;
	}

	/**
	 * Return the CRC of the value with a check digit appended.
	 * See appendCheckDigit
	 * @param value
	 * @return number corresponding to the CRC of the original value with a check digit tail.
	 */
	public static long crcNumber(final String value, final int finalLength) {
		CRC32 crc = new CRC32();
		// getBytes uses the platform default charset, so the CRC of non-ASCII input can vary
		// between platforms.
		crc.update(value.getBytes());
		return appendCheckDigit(crc.getValue(), finalLength);
	}

	/**
	 * Generate an 11 digit unique ID from the given values and the current time.
	 */
	public static long generateUniqueId(String username, String agentId, DateTime dateTime, String encryptionKeyId, String diagnosticOrdered) {
		long systemTime = System.currentTimeMillis();
		// A CRC32 value is at most 4294967295, which is 10 digits, so it always fits in the 10
		// digits before the check digit.
		return crcNumber(username + agentId + dateTime.toRawString() + systemTime + encryptionKeyId + diagnosticOrdered, 11);
	}

	/**
	 * Is the last digit of the given value the check digit of the digits before it?
	 */
	public static boolean isValidCheckDigit(final long value) {
		String valueStr = Long.toString(value);
		// For a one-digit value, the initial part is "" and its check digit is 0, so only 0
		// passes.
		String initialPart = valueStr.substring(0, valueStr.length() - 1);
		int checkDigit = computeCheckDigit(initialPart);
		return Long.parseLong(initialPart + checkDigit) == value;
	}

	/**
	 * Is the given value 11 digits long and ending in a valid check digit?
	 */
	public static boolean isValidElevenDigit(final long value) {
		String asString = Long.toString(value);
		if (asString.length() != 11) {
			return false;
		}
		return isValidCheckDigit(value);
	}
}
