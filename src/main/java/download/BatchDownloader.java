/*
 * Starts every request in a list through DownloadManager.download and reports one combined result
 * to a BatchCallback. The per-request callbacks share a latch and a failure flag: each answer
 * counts the latch down, and a failure also sets the flag. A task on the application's executor
 * waits on that latch and then posts either onFailure or onDownloadSuccess to the main thread. An
 * empty list reports success at once on the calling thread, with no executor task.
 */
package download;

import com.aldatro.video.base.JFTBaseApplication;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import log.Logger;
import util.MainHandler;

public class BatchDownloader {

    public static void downloadAll(List<DownloadRequest> requests, BatchCallback callback) {
        if (requests.isEmpty()) {
            callback.onDownloadSuccess();
            return;
        }

        // One count per request, released by both onFailure and onSuccess, so the waiter wakes
        // once every request has answered either way; a target that already exists answers
        // synchronously inside download, before the wait starts, which the latch tolerates.
        CountDownLatch latch = new CountDownLatch(requests.size());
        // Written from download callback threads and read by the waiting task, hence atomic.
        AtomicBoolean failed = new AtomicBoolean();
        for (DownloadRequest request : requests) {
            DownloadManager.download(request.url, request.dir, request.fileName, request.checkExisting, request.unzip, new DownloadManager.DownloadCallbackAdapter() {
                @Override
                public void onFailure() {
                    failed.set(true);
                    latch.countDown();
                }

                @Override
                public void onSuccess(String unzippedPath) {
                    latch.countDown();
                }

                @Override
                public void onProgress(float percent) {
                }
            });
        }

        // Waits up to 30 seconds for all downloads, then reports on the main thread: failure when
        // one failed or they are not all done by then, else success.
        JFTBaseApplication.instance.getExecutor().execute(() -> {
            try {
                if (!latch.await(30, TimeUnit.SECONDS) || failed.get()) {
                    MainHandler.getInstance().postOnMain(callback::onFailure);
                    return;
                }
            } catch (InterruptedException e) {
                Logger.log(BatchDownloader.class.getSimpleName(), e.getMessage());
                MainHandler.getInstance().postOnMain(callback::onFailure);
                return;
            }
            MainHandler.getInstance().postOnMain(callback::onDownloadSuccess);
        });
    }

    public interface BatchCallback {
        void onFailure();
        void onDownloadSuccess();
    }

    public static class BatchCallbackAdapter implements BatchCallback {

        @Override
        public void onFailure() {
        }

        @Override
        public void onDownloadSuccess() {
        }
    }

    /**
     * Holds the arguments that downloadAll passes unchanged to DownloadManager.download; the
     * enclosing class reads its private fields directly.
     */
    public static class DownloadRequest {
        private String url;
        private String dir;
        private String fileName;
        private boolean checkExisting;
        private boolean unzip;

        public DownloadRequest(String url, String dir, String fileName, boolean checkExisting, boolean unzip) {
            this.url = url;
            this.dir = dir;
            this.fileName = fileName;
            this.checkExisting = checkExisting;
            this.unzip = unzip;
        }

    }
}
