/*
 * Maps raw file bytes to a MIME type by testing leading signatures from FileSignatures in a fixed
 * order: PDF, Word document, RTF, then bitmap. Only when none match does it fall back to the JDK's
 * stream sniffer, which can return null for content it does not recognise.
 */
package app.clinical;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

public final class FileTypeDetector implements FileSignatures
{
	public static String guessMimeType(final byte[] source)
	{
		// The first signature that matches wins, so bytes that match two signatures get the type
		// of the earlier check.
		if (isPdf(source))
		{
			return "application/pdf";
		}
		else if (isDoc(source))
		{
			return "application/msword";
		}
		else if (isRtf(source))
		{
			return "text/rtf";
		}
		else if (isBmp(source))
		{
			return "image/bmp";
		}

		try
		{
			// A ByteArrayInputStream supports mark and reset, which guessContentTypeFromStream
			// relies on. The call returns null when no known header is found.
			return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(source));
		}
		catch (IOException e)
		{
			Logger.logErrorWithMessage(e, "Unexpected IOException guessing file type from bytes");
			// Callers get the same null on a read failure as on unrecognised content, so they
			// cannot tell the two apart.
			return null;
		}
	}

	public static boolean isBmp(final byte[] source)
	{
		return ByteUtils.startsWith(source, BITMAP_HEADER);
	}

	@Deprecated
	public static boolean isDoc(final byte[] source)
	{
		// Any one of the three signatures is enough to report a Word document.
		return ByteUtils.startsWith(source, OLE_SIGNATURE) || ByteUtils.startsWith(source, LEGACY_OLE_HEADER) || ByteUtils.startsWith(source, PACKAGE_HEADER);
	}

	public static boolean isPdf(final byte[] source)
	{
		return ByteUtils.startsWith(source, PDF_HEADER_SHORT) || ByteUtils.startsWith(source, PDF_HEADER_LONG);
	}

	public static boolean isRtf(final byte[] source)
	{
		return ByteUtils.startsWith(source, RTF_HEADER);
	}
}
