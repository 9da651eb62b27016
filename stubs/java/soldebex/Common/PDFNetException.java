/* Stand-in for the PDF SDK's PDFNetException: the checked error its document model throws. */
package soldebex.Common;

public class PDFNetException extends Exception
{
	public PDFNetException(String message)
	{
		super(message);
	}
}
