package app.editor2;

import com.aldatro.video.base.JFTBaseActivity;

// Dismisses the loading state when the GIF source file is invalid.
class DismissLoadingTask implements Runnable {
    private final ConvertFileManager owner;
    private final JFTBaseActivity context;

    DismissLoadingTask(ConvertFileManager owner, JFTBaseActivity context) {
        this.owner = owner;
        this.context = context;
    }

    /**
     * Posted to the main thread because convertToGif runs on a background executor.
     */
    @Override
    public void run() {
        context.dismissLoadingDelayed();
    }
}
