/* Stand-in for the PDF SDK: the click listener that PDFViewCtrl$a$2 puts on its dialog's positive button; it closes the dialog. */
package soldebex.PDF;

import android.view.View;

final class PDFViewCtrl$a$2$1 implements View.OnClickListener
{
	final PDFViewCtrl$a$2 parent;

	PDFViewCtrl$a$2$1(PDFViewCtrl$a$2 parent)
	{
		this.parent = parent;
	}

	@Override
	public final void onClick(View v)
	{
		parent.parent.pdfViewCtrl.dialog.dismiss();
	}
}
