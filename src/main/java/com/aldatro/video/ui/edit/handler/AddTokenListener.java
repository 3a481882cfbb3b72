/*
 * Inserts a token picked in the selection panel at the top of the owning EmphasizeTextHandler's
 * list and refreshes that handler's adapter; a null token is ignored.
 */
package com.aldatro.video.ui.edit.handler;

import com.aldatro.video.ui.template.model.VideoTextEntity;

class AddTokenListener implements EmphasizeSelectionHandler.SelectionListener {
    final EmphasizeTextHandler handler;

    AddTokenListener(EmphasizeTextHandler handler) {
        this.handler = handler;
    }

    @Override
    public void addToken(VideoTextEntity.StringToken token) {
        if (token == null) {
            return;
        }
        handler.tokens.add(0, token);
        handler.tokenAdapter.setData(handler.tokens);
    }
}
