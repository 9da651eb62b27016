/* Stand-in for the PDF SDK's Image: an image XObject holding an Android Bitmap. */
package soldebex.PDF;

import android.graphics.Bitmap;

import soldebex.Common.PDFNetException;

public class Image
{
	final Bitmap mBitmap;

	private Image(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}

	public static Image create(PDFDoc doc, Bitmap bitmap) throws PDFNetException
	{
		if (bitmap == null) throw new PDFNetException("Image.create: no bitmap");
		return new Image(bitmap);
	}
}
