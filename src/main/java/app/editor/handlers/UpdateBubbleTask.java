/*
 * Pushes the handler's selected text to the timeline and posts it as the selected asset;
 * BubbleHandler queues this task after writing the background config.
 */
package app.editor.handlers;

import com.aldatro.video.model.SelectedAsset;

class UpdateBubbleTask implements Runnable {
	final BubbleHandler bubbleHandler;

	UpdateBubbleTask(BubbleHandler bubbleHandler) {
		this.bubbleHandler = bubbleHandler;
	}

	@Override
	public void run() {
		bubbleHandler.getTimelineController().updateTextEntity(bubbleHandler.getSelectedText(), true);
		bubbleHandler.getEventBus().post(new SelectedAsset(bubbleHandler.getSelectedText()));
	}
}
