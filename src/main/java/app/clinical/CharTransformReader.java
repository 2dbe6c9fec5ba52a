/*
 * Wraps another Reader and passes every character it reads through StringUtils.transformChar,
 * rewriting the caller's buffer in place.
 */
package app.clinical;

import java.io.IOException;
import java.io.Reader;

public final class CharTransformReader extends Reader {
	private Reader reader = null;

	public CharTransformReader(final Reader reader) {
		this.reader = reader;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	@Override
	public int read(final char[] destination, final int destinationOffset,
			final int destinationLength) throws IOException {
		final int internalResult = reader.read(destination, destinationOffset,
				destinationLength);
		// Math.max keeps a -1 end-of-stream result from shrinking the range. Offset 10 with 4
		// chars read transforms positions 10 to 13, while -1 transforms nothing.
		final int check = destinationOffset + Math.max(internalResult, 0);

		// Only the characters the wrapped reader actually returned are transformed.
		for (int i = destinationOffset; i < check; i++) {
			char c = destination[i];
			final char repl = StringUtils.transformChar(c);
			destination[i] = repl;
		}

		return internalResult;
	}
}
