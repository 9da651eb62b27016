/*
 * When the enclosing view control's dialog is shown, gives its positive button a nested click
 * listener in place of the one it had.
 */
package soldebex.PDF;

import android.content.DialogInterface;
import android.widget.Button;

final class PDFViewCtrl$a$2 implements DialogInterface.OnShowListener {
    final PDFViewCtrl.a parent;
    
    PDFViewCtrl$a$2(final PDFViewCtrl.a parent, final PDFViewCtrl pdfViewCtrl) {
        this.parent = parent;
    }
    
    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        final Button button = parent.pdfViewCtrl.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The dialog may have no positive button, in which case nothing is attached.
        if (button != null) {
            button.setOnClickListener(new PDFViewCtrl$a$2$1(this));
        }
    }
}
