/*
 * Requests one native express feed ad from the ad SDK at a caller-given size, renders each ad it
 * returns and hands the list to a FeedAdListener. One lazily created instance serves the whole
 * process and owns the TTAdNative built from the application context when that instance is
 * constructed. Loading is skipped, and the listener is never called, when the user is a VIP or the
 * "enableAds" config flag is false. Errors from the SDK are only printed.
 */
package app.ads;

import android.util.Size;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;

import java.util.List;

import config.ConfigStore;
import util.AdSdkInitializer;
import util.UserSession;

/**
 * 广告加载类
 */

public class FeedAdLoader {
    /**
     * Created once in the constructor and used by every load.
     */
    private TTAdNative adNative;

    private static FeedAdLoader instance;
    private FeedAdLoader(){
        initAdNative();
    }

    /**
     * The first call creates the instance under the class lock, and later calls return the same
     * one.
     */
    public static FeedAdLoader getInstance(){
        if(instance == null){
            synchronized (FeedAdLoader.class){
                if(instance == null){
                    instance = new FeedAdLoader();
                }
            }
        }
        return instance;
    }

    private void initAdNative(){
        adNative = AdSdkInitializer.getAdManager().createAdNative(JFTBaseApplication.instance);
    }

    /**
     * The size must be non-null because its width and height go straight into the slot. The
     * listener may be null, and it receives the whole list only after render() has been called on
     * each ad.
     */
    public void loadFeedAd(Size size, final FeedAdListener listener){
        if(UserSession.getInstance().isVip()){
            //如果用户是会员,则不加载广告
            return;
        }
        // The flag must read true for ads to load, so how getBoolean treats a missing key decides
        // the behaviour when it is unset.
        if(!ConfigStore.getInstance().getBoolean("enableAds")){
            return;
        }
        // The slot takes its code id from a string resource, asks for exactly one ad and allows
        // deep links.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(JFTBaseApplication.instance.getString(R.string.tt_ad_codeId_list))
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(size.getWidth(), size.getHeight())
                .setAdCount(1)
                .build();
        adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                // Failures go only to standard output and the listener is not notified, so a
                // caller gets no callback on error.
                System.out.println("i = " + i + ", s = " + s);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // Each ad gets empty video and interaction listeners, is allowed to interrupt
                // video play and is rendered before the list is handed on.
                for (TTNativeExpressAd ad: list) {
                    ad.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener() {
                        @Override
                        public void onVideoAdStartPlay() {

                        }

                        @Override
                        public void onVideoAdPaused() {

                        }

                        @Override
                        public void onVideoAdContinuePlay() {

                        }

                        @Override
                        public void onProgressUpdate(long l, long l1) {

                        }

                        @Override
                        public void onVideoError(int i, int i1) {

                        }

                        @Override
                        public void onVideoAdComplete() {

                        }

                        @Override
                        public void onVideoLoad() {

                        }

                        @Override
                        public void onClickRetry() {

                        }
                    });
                    ad.setCanInterruptVideoPlay(true);
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int i) {

                        }

                        @Override
                        public void onAdShow(View view, int i) {

                        }

                        @Override
                        public void onRenderSuccess(View view, float v, float v1) {

                        }

                        @Override
                        public void onRenderFail(View view, String s, int i) {

                        }
                    });
                    ad.render();
                }
                // The list is passed on exactly as received, and render outcomes are not checked
                // here.
                if(listener != null){
                    listener.onFeedAdLoad(list);
                }
            }
        });
    }

    /**
     * Callback for a successful load. It is not called when loading is skipped or fails.
     */
    public interface FeedAdListener{
        void onFeedAdLoad(List<TTNativeExpressAd> ads);
    }
}
