/*
 * Treats a BinaryPayload as a PDF only when its extension is exactly the lowercase pdf, and
 * getKind returns the text of all its pages.
 */
package px.mw.android.util;

import com.tom_roush.pdfbox.cos.COSDocument;
import com.tom_roush.pdfbox.io.RandomAccessBuffer;
import com.tom_roush.pdfbox.pdfparser.PDFParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import px.mw.android.PxApplication;

import app.clinical.BinaryPayload;
import app.clinical.Logger;

public final class PdfTextExtractor extends BinaryPayload
{
	
	@Override
	public boolean isValid()
	{
		return this.getExtension().equals("pdf");
	}
	
	@Override
	public String getKind()
	{
		try
		{
			// PDFBox's Android port needs its resources loaded with an application context before
			// parsing.
			PDFBoxResourceLoader.init(PxApplication.getInstance());
			ByteArrayInputStream input = new ByteArrayInputStream(this.getData());
			RandomAccessBuffer scratch = new RandomAccessBuffer(input);
			PDFParser parser = new PDFParser(scratch);
			parser.parse();
			COSDocument cosDoc = parser.getDocument();
			PDDocument pdfDoc = new PDDocument(cosDoc);
			PDFTextStripper stripper = new PDFTextStripper();
			return stripper.getText(pdfDoc);
		}
		catch (IOException e)
		{
			Logger.logError(e);
			// Any parse or read failure is logged and yields null instead of text.
			return null;
		}
	}
	
}
