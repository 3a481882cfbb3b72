/*
 * Confirm callback for deleting an imported font. Confirming deletes the item's font file at
 * fontPath, rescans the local fonts folder and gives the new list to the handler's adapter.
 * Cancelling does nothing, and the typed input is ignored.
 */
package app.edit;

import com.aldatro.video.model.FontInfoBean;
import com.aldatro.video.widget.ExitInputDialog;

import java.io.File;

class DeleteConfirmListener implements ExitInputDialog.InputCallback {
    final FontAdapter adapter;
    final FontInfoBean.Item item;

    DeleteConfirmListener(FontAdapter fontAdapter, FontInfoBean.Item item) {
        this.adapter = fontAdapter;
        this.item = item;
    }

    @Override
    public void sure(String inputString) {
        File dir = new File(item.fontPath);
        dir.delete();
        adapter.handler.reloadLocalFonts();
        adapter.handler.getAdapter().setData(adapter.handler.getLocalFonts());
    }

    @Override
    public void cancel() {
    }

}
