/*
 * Adapts PasswordCipher's static encrypt and decrypt to the ByteCipher interface, passing the data
 * and the char-array key straight through.
 */
package app.clinical;

import java.io.IOException;

public final class CharKeyedCodec implements ByteCipher {

	public CharKeyedCodec() {

	}

	@Override
	public byte[] decrypt(byte[] rawData, char[] key) throws IOException {
		return PasswordCipher.decrypt(rawData, key);
	}

	@Override
	public byte[] encrypt(byte[] array, char[] key) throws IOException {
		return PasswordCipher.encrypt(array, key);
	}

}
