/*
 * Receives progress and completion of the background-texture unzip and forwards them to the main
 * thread. There it updates or closes the owning panel's progress dialog and reloads its texture
 * list.
 */
package app.ui.panels;

import media.MediaFileUtils;
import util.MainHandler;

class BackgroundDownloadCallback  implements MediaFileUtils.CopyProgressListener{
    final BackgroundPanel owner;

    BackgroundDownloadCallback(BackgroundPanel backgroundPanel){
        this.owner=backgroundPanel;
    }

    private void finishDownload() {
        if (BackgroundPanel.getProgressDialog(owner) != null) {
            BackgroundPanel.getProgressDialog(owner).dismiss();
        }
        BackgroundPanel.reloadTextures(owner);
    }

    private void updateProgress(float progress) {
        if (BackgroundPanel.getProgressDialog(owner) != null) {
            // Progress is cut to a whole number, so 42.7 shows as 42/100.
            BackgroundPanel.getProgressDialog(owner).setProgress((int) progress, 100, ((int) progress) + "/100");
        }
    }

    @Override
    public void onFinish() {
        // The flag is set before the reload is posted, so later panel inits skip the unzip.
        owner.activity.getCacheManager().putBoolean("hasLoadBackground_2", true);
        MainHandler.getInstance().postOnMain(()->finishDownload());
    }

    @Override
    public void onProgress2(float progress) {
        MainHandler.getInstance().postOnMain(()->updateProgress(progress));
    }
}
