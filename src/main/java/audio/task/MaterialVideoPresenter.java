/*
 * Builds every backend call from two package-level helpers and sends it through one
 * RequestDispatcher that can be swapped. get turns key/value pairs into URL query parameters and
 * skips null values. post turns them into a JSON object that travels in a single "data" form
 * field. Each public method fixes the endpoint path, the class the answer is parsed into, and the
 * order of the pairs. The caller's RequestParams carries the listener.
 */
package audio.task;

import android.net.Uri;

import com.android.volley.Request;
import com.aldatro.video.model.AddVipActivityResponse;
import com.aldatro.video.model.AlipayOrder;
import com.aldatro.video.model.AnimationInfoBean;
import com.aldatro.video.model.AudioEffectCategoryBean;
import com.aldatro.video.model.AudioInfoBean;
import com.aldatro.video.model.AudioSeparate;
import com.aldatro.video.model.AutoRegBean;
import com.aldatro.video.model.BookTemplateBean;
import com.aldatro.video.model.CanParticipateActivityResponse;
import com.aldatro.video.model.CheckVersionBean;
import com.aldatro.video.model.ColorTextListBean;
import com.aldatro.video.model.DoodlePaintModule;
import com.aldatro.video.model.DynamicTemplateBean;
import com.aldatro.video.model.EffectCategoryInfoBean;
import com.aldatro.video.model.EffectInfoBean;
import com.aldatro.video.model.FeatureAIListResponse;
import com.aldatro.video.model.FontInfoBean;
import com.aldatro.video.model.FormatLrcBean;
import com.aldatro.video.model.FormatTextToImageBean;
import com.aldatro.video.model.GetUserPhoneByTokenResponse;
import com.aldatro.video.model.GetUserTokenInfoResponse;
import com.aldatro.video.model.HifiMusicFeedback;
import com.aldatro.video.model.HifiMusicUrlBean;
import com.aldatro.video.model.ImageDoBean;
import com.aldatro.video.model.ImageEffectsEffectsBean;
import com.aldatro.video.model.ImageEffectsListBean;
import com.aldatro.video.model.ImageFixBean;
import com.aldatro.video.model.LutRemoteBean;
import com.aldatro.video.model.MagicCategoryBean;
import com.aldatro.video.model.MagicDoBean;
import com.aldatro.video.model.MagicListBean;
import com.aldatro.video.model.MagicResultBean;
import com.aldatro.video.model.MaterialVideoBean;
import com.aldatro.video.model.MaterialVideoGroupBean;
import com.aldatro.video.model.MusicAnalyze;
import com.aldatro.video.model.MusicCategoryBean;
import com.aldatro.video.model.MusicInfoBean;
import com.aldatro.video.model.MusicListBean;
import com.aldatro.video.model.PagTextAnimBean;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.aldatro.video.model.PhotoMovieListBean;
import com.aldatro.video.model.PhotoMovieSearchResponse;
import com.aldatro.video.model.ProductBean;
import com.aldatro.video.model.RemoveAccount;
import com.aldatro.video.model.SearchGifBean;
import com.aldatro.video.model.StickerCategoryInfo;
import com.aldatro.video.model.StickerInfo;
import com.aldatro.video.model.TTSListBean;
import com.aldatro.video.model.TTSRequestBean;
import com.aldatro.video.model.TextAutoMatchResponse;
import com.aldatro.video.model.TextTemplateBean;
import com.aldatro.video.model.TextTemplateGroupBean;
import com.aldatro.video.model.TextVideo;
import com.aldatro.video.model.ToolsEmoTemplateModule;
import com.aldatro.video.model.ToolsTemplateTypeBean;
import com.aldatro.video.model.TranslationBean;
import com.aldatro.video.model.TranslationCaptionsBean;
import com.aldatro.video.model.TtsDoBean;
import com.aldatro.video.model.TtsDoBeanV2;
import com.aldatro.video.model.UserInfoBean;
import com.aldatro.video.model.UserReportBean;
import com.aldatro.video.model.VideoScriptBean;
import com.aldatro.video.model.VideoSearchBean;
import com.aldatro.video.model.VipCodeResponse;
import com.aldatro.video.model.WxPayOrder;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.ApiResponse;
import app.network2.ApiConfig;
import request.RequestDispatcher;
import request.RequestParams;

/**
 * The app's backend calls. Each method sends one request through the screen it was made for
 * (activity or fragment), which shows progress, caches and hands the parsed answer to the
 * listener of the RequestParams. Lists are read with GET and query parameters (category, page,
 * keyword); work orders are sent with POST and a JSON body.
 */
public class MaterialVideoPresenter {

    /**
     * Shared by all instances and used only by post to serialise the body map.
     */
    private static final Gson gson = new Gson();

    /**
     * Not final; setRepository replaces it.
     */
    private RequestDispatcher dispatcher;

    /**
     * The constructor stores the dispatcher as given, null included, unlike setRepository.
     */
    public MaterialVideoPresenter(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Sends the later calls through another screen; null keeps the current one. */
    public void setRepository(RequestDispatcher repository) {
        // Ignores null, so a presenter whose dispatcher is non-null never loses it here.
        if (repository != null) {
            dispatcher = repository;
        }
    }

    /**
     * query is read as alternating key, value pairs, and each value goes through String.valueOf. A
     * trailing key with no value is dropped by the loop bound.
     */
    static void get(RequestDispatcher dispatcher, String path, Class<?> clazz, RequestParams params, Object... query) {
        Uri.Builder url = Uri.parse(ApiConfig.url(path)).buildUpon();
        for (int i = 0; i + 1 < query.length; i += 2) {
            // Pairs with a null value are left out. For example, ("keyword", null, "hifi", true)
            // yields only ?hifi=true.
            if (query[i + 1] != null) {
                url.appendQueryParameter(String.valueOf(query[i]), String.valueOf(query[i + 1]));
            }
        }
        // The parameters live in the URL, so the form map stays empty.
        dispatcher.request(Request.Method.GET, url.build().toString(), new HashMap<>(), clazz, params);
    }

    /**
     * Keys go through String.valueOf while values stay objects, so Gson writes numbers, booleans,
     * lists and nested maps as JSON values rather than strings.
     */
    static void post(RequestDispatcher dispatcher, String path, Class<?> clazz, RequestParams params, Object... body) {
        Map<String, Object> json = new LinkedHashMap<>();
        // LinkedHashMap keeps the argument order. A repeated key keeps its first position but
        // takes the last value.
        for (int i = 0; i + 1 < body.length; i += 2) {
            json.put(String.valueOf(body[i]), body[i + 1]);
        }
        Map<String, String> form = new HashMap<>();
        // For example, ("content", "hi") sends data={"content":"hi"}, and no pairs sends data={}.
        form.put("data", gson.toJson(json));
        dispatcher.request(Request.Method.POST, ApiConfig.url(path), form, clazz, params);
    }

    /**
     * The instance helpers just supply the current dispatcher to the static ones.
     */
    private void get(String path, Class<?> clazz, RequestParams params, Object... query) {
        get(dispatcher, path, clazz, params, query);
    }

    /**
     * Same delegation for POST.
     */
    private void post(String path, Class<?> clazz, RequestParams params, Object... body) {
        post(dispatcher, path, clazz, params, body);
    }

    // ---- app, account, payment ----

    public void loadData(Map<String, String> deviceParams, RequestParams params) {
        // deviceParams becomes a nested JSON object under "device". Both requests share params, so
        // its listener gets two answers of different classes.
        post("app/checkVersion", CheckVersionBean.class, params, "device", deviceParams);
        // The same call loads the VIP products that the main screen hands to UserSession.
        get("pay/products", ProductBean.class, params);
    }

    public void getUserTokenInfo(RequestParams params) {
        // Sends an empty body, data={}.
        post("user/tokenInfo", GetUserTokenInfoResponse.class, params);
    }

    public void getUserPhoneByToken(String token, RequestParams params) {
        // The token travels in the JSON body, not in a header or the query.
        post("user/phoneLogin", GetUserPhoneByTokenResponse.class, params, "token", token);
    }

    /** Signs in with the code of WeChat's sign-in answer; the answer holds the user and its token. */
    public void wxLogin(String code, RequestParams params) {
        post("user/wxLogin", UserInfoBean.class, params, "code", code);
    }

    public void deleteAccount(RequestParams params) {
        post("user/delete", RemoveAccount.class, params);
    }

    public void createWxPayOrder(String token, RequestParams params) {
        post("pay/wxOrder", WxPayOrder.class, params, "token", token);
    }

    public void createAlipayOrder(String token, String type, RequestParams params) {
        // The body holds token first, then type.
        post("pay/alipayOrder", AlipayOrder.class, params, "token", token, "type", type);
    }

    public void exchangeVipCode(String userId, String code, RequestParams params) {
        // Uses the userId argument, not ApiConfig.userId.
        post("vip/exchange", VipCodeResponse.class, params, "userId", userId, "code", code);
    }

    public void submitFeedback(String content, RequestParams params) {
        post("feedback", ApiResponse.class, params, "content", content);
    }

    public void submitDraftReport(String fileUrl, String version, String device, RequestParams params) {
        post("report/draft", UserReportBean.class, params, "url", fileUrl, "version", version, "device", device);
    }

    public void canParticipateActivity(RequestParams params) {
        get("activity/canJoin", CanParticipateActivityResponse.class, params);
    }

    public void uploadFiles(List<String> urls, RequestParams params) {
        // The list is sent as a JSON array under "urls".
        post("activity/join", AddVipActivityResponse.class, params, "urls", urls);
    }

    // ---- speech, audio tasks ----

    public void textToSpeech(String content, String voiceId, float speed, RequestParams params) {
        // speed goes out as a JSON number and voiceId under the key "voice".
        post("tts/do", TtsDoBean.class, params, "content", content, "voice", voiceId, "speed", speed);
    }


    public void textToSpeech(List<TTSRequestBean> items, RequestParams params) {
        // An overload by parameter type. Gson serialises each TTSRequestBean by its fields into
        // the "items" array.
        post("tts/batch", TtsDoBeanV2.class, params, "items", items);
    }


    public void requestTtsList(RequestParams params) {
        get("tts/voices", TTSListBean.class, params);
    }

    public void submitAudioToText(String url, int duration, String name, long size, RequestParams params) {
        // duration and size go out as JSON numbers. The jobId in the answer is what
        // queryTaskResult polls with.
        post("asr/submit", AutoRegBean.class, params, "url", url, "duration", duration, "name", name, "size", size);
    }

    /**
     * taskId is a primitive, so it is always in the query; a null jobId is dropped.
     */
    public void queryTaskResult(long taskId, String jobId, RequestParams params) {
        get("asr/result", AutoRegBean.class, params, "taskId", taskId, "jobId", jobId);
    }

    public void audioSeparate(String url, RequestParams params) {
        // Submit half of a pair; fetchAudioSeparateResult asks for the result.
        post("separate/submit", AudioSeparate.class, params, "url", url);
    }

    /**
     * The query carries both the original url and the jobId.
     */
    public void fetchAudioSeparateResult(String url, String jobId, RequestParams params) {
        get("separate/result", AudioSeparate.class, params, "url", url, "jobId", jobId);
    }

    // ---- AI image and video work ----

    public void submitEffect(String type, String url, RequestParams params) {
        post("effects/do", ImageEffectsEffectsBean.class, params, "type", type, "url", url);
    }

    public void requestImageDo(String magicId, String url, RequestParams params) {
        // The magic id goes under "id", and the image URL under "url".
        post("image/do", ImageDoBean.class, params, "id", magicId, "url", url);
    }

    public void fixImage(String url, String image, RequestParams params) {
        // Two values are sent: url and image.
        post("image/fix", ImageFixBean.class, params, "url", url, "image", image);
    }

    public void requestMagicDo(String magicId, String input, RequestParams params) {
        post("magic/do", MagicDoBean.class, params, "id", magicId, "input", input);
    }

    public void requestMagicResult(String jobId, RequestParams params) {
        get("magic/result", MagicResultBean.class, params, "jobId", jobId);
    }

    public void textToImage(String content, int ratio, String refImageUrl, RequestParams params) {
        // ratio is an int code, sent under "ratio", and the reference image goes under "ref".
        post("ai/textToImage", FormatTextToImageBean.class, params, "content", content, "ratio", ratio, "ref", refImageUrl);
    }

    public void requestAiScript(String question, int times, String userId, Object style, RequestParams params) {
        // style is an Object, so its JSON shape is whatever Gson makes of the runtime value.
        post("ai/script", VideoScriptBean.class, params, "question", question, "times", times, "userId", userId, "style", style);
    }

    public void requestMatch(List<?> items, RequestParams params) {
        // Items of any type are serialised under "items".
        post("textvideo/match", TextAutoMatchResponse.class, params, "items", items);
    }

    public void translateCaptions(List<String> captions, String language, RequestParams params) {
        post("subtitle/translate", TranslationCaptionsBean.class, params, "captions", captions, "language", language);
    }

    /**
     * The uuid is sent under the query key "id".
     */
    public void formatLrc(String uuid, RequestParams params) {
        get("music/lrc", FormatLrcBean.class, params, "id", uuid);
    }

    // ---- music and sound ----

    public void getChannelMusicList(int page, String channelId, boolean hifi, RequestParams params) {
        get("music/list", MusicInfoBean.class, params, "category", channelId, "page", page, "hifi", hifi);
    }

    /**
     * Uses the same music/list endpoint as the channel list. Only the keyword is sent, so
     * category, page and hifi are absent.
     */
    public void searchOnline(String keyword, RequestParams params) {
        get("music/list", MusicInfoBean.class, params, "keyword", keyword);
    }

    /**
     * Adds hifi=true, so the query reads ?keyword=…&hifi=true.
     */
    public void searchLibrary(String keyword, RequestParams params) {
        get("music/list", MusicInfoBean.class, params, "keyword", keyword, "hifi", true);
    }

    public void getHifiMusicUrl(String hifiMusicId, RequestParams params) {
        get("music/hifiUrl", HifiMusicUrlBean.class, params, "id", hifiMusicId);
    }

    public void analyzeMusicUrl(String url, RequestParams params) {
        // The URL goes under the key "text", not "url".
        post("music/analyze", MusicAnalyze.class, params, "text", url);
    }

    public void reportHifiMusic(List<HifiMusicFeedback> feedbacks, RequestParams params) {
        // The feedback list becomes the "items" array.
        post("music/report", ApiResponse.class, params, "items", feedbacks);
    }

    public void getLatestMusic(RequestParams params) {
        get("music/latest", MusicListBean.class, params);
    }

    public void getMusicCategories(RequestParams params) {
        get("music/categories", MusicCategoryBean.class, params);
    }

    /**
     * Reads audio/list, not music/list, and parses AudioInfoBean; the query order is category,
     * then page.
     */
    public void loadMusicList(String channelId, int page, RequestParams params) {
        get("audio/list", AudioInfoBean.class, params, "category", channelId, "page", page);
    }

    /**
     * Pairs with loadMusicList: these categories feed its channelId.
     */
    public void loadMusicCategories(RequestParams params) {
        get("audio/categories", AudioEffectCategoryBean.class, params);
    }

    // ---- templates, magic, portraits ----

    public void request(RequestParams params) {
        get("magic/categories", MagicCategoryBean.class, params);
    }

    /**
     * Filters by category and page.
     */
    public void getMagicList(String categoryId, int page, RequestParams params) {
        get("magic/list", MagicListBean.class, params, "category", categoryId, "page", page);
    }

    /**
     * Same endpoint with no category, only the page.
     */
    public void loadMagicList(int page, RequestParams params) {
        get("magic/list", MagicListBean.class, params, "page", page);
    }

    /**
     * Parses the same class as requestPhotoMovieCategories, but reads portrait/categories.
     */
    public void loadCategories(RequestParams params) {
        get("portrait/categories", PhotoMovieCategoryBean.class, params);
    }

    public void requestPhotoMovieCategories(RequestParams params) {
        get("template/categories", PhotoMovieCategoryBean.class, params);
    }

    /** cursor: 0 for the first page, else the lowest order already shown. */
    public void getTemplateList(String sessionId, int category, double cursor, RequestParams params) {
        get("template/list", PhotoMovieListBean.class, params, "session", sessionId, "category", category, "cursor", cursor);
    }

    /**
     * Category is the fixed string "tail" and no session is sent. The double cursor goes through
     * String.valueOf, so 0 is sent as "0.0".
     */
    public void getTailTemplateList(double cursor, RequestParams params) {
        get("template/list", PhotoMovieListBean.class, params, "category", "tail", "cursor", cursor);
    }

    public void searchTemplates(String keyword, RequestParams params) {
        get("template/search", PhotoMovieSearchResponse.class, params, "keyword", keyword);
    }

    public void loadTemplateTypes(RequestParams params) {
        get("emo/types", ToolsTemplateTypeBean.class, params);
    }

    /**
     * Page comes first in the signature, but the query sends the long typeId as category first.
     */
    public void loadTemplates(int page, long typeId, RequestParams params) {
        get("emo/list", ToolsEmoTemplateModule.class, params, "category", typeId, "page", page);
    }

    /**
     * A plain list read with no parameters, as are the others up to getMusicAlbumTemplates.
     */
    public void loadFeatureAIList(RequestParams params) {
        get("ai/features", FeatureAIListResponse.class, params);
    }

    public void loadImageEffects(RequestParams params) {
        get("effects/list", ImageEffectsListBean.class, params);
    }

    public void requestTextVideoTemplates(RequestParams params) {
        get("textvideo/templates", TextVideo.class, params);
    }

    public void loadBookTemplates(RequestParams params) {
        get("book/templates", BookTemplateBean.class, params);
    }

    public void getMusicAlbumTemplates(RequestParams params) {
        get("album/templates", DynamicTemplateBean.class, params);
    }

    // ---- editor materials ----

    public void execute(RequestParams params) {
        get("sticker/categories", StickerCategoryInfo.class, params);
    }

    /**
     * A null categoryId drops the query and requests the unfiltered list.
     */
    public void requestStickerList(String categoryId, RequestParams params) {
        get("sticker/list", StickerInfo.class, params, "category", categoryId);
    }

    /**
     * Sends userId and category; either one is left out if null.
     */
    public void requestEffectList(String userId, String categoryId, RequestParams params) {
        get("effect/list", EffectInfoBean.class, params, "userId", userId, "category", categoryId);
    }

    public void getEffectFolders(String token, RequestParams params) {
        get("effect/categories", EffectCategoryInfoBean.class, params);
    }

    /**
     * Reads the animation list for the given user.
     */
    public void add(String userId, RequestParams params) {
        get("animation/list", AnimationInfoBean.class, params, "userId", userId);
    }

    /**
     * Keyword and page both go in the query; page is always present.
     */
    public void searchGifs(String keyword, int page, RequestParams params) {
        get("gif/search", SearchGifBean.class, params, "keyword", keyword, "page", page);
    }

    /**
     * Reads transition/list into TranslationBean.
     */
    public void getTranslations(RequestParams params) {
        get("transition/list", TranslationBean.class, params);
    }

    public void getLutFilters(RequestParams params) {
        get("filter/list", LutRemoteBean.class, params);
    }

    public void getDoodlePaints(RequestParams params) {
        get("doodle/list", DoodlePaintModule.class, params);
    }

    public void requestColorTextList(RequestParams params) {
        get("text/colors", ColorTextListBean.class, params);
    }

    public void getTextTemplateGroups(RequestParams params) {
        get("text/templateGroups", TextTemplateGroupBean.class, params);
    }

    /**
     * The group id is sent under the query key "category".
     */
    public void getTemplates(String groupId, RequestParams params) {
        get("text/templates", TextTemplateBean.class, params, "category", groupId);
    }

    public void getFonts(RequestParams params) {
        get("text/fonts", FontInfoBean.class, params);
    }

    public void getTextAnimations(RequestParams params) {
        get("text/animations", PagTextAnimBean.class, params);
    }

    /**
     * video and image groups share material/groups and differ only in the "type" value.
     */
    public void requestMaterialGroups(RequestParams params) {
        get("material/groups", MaterialVideoGroupBean.class, params, "type", "video");
    }

    public void getMaterialImageGroups(RequestParams params) {
        get("material/groups", MaterialVideoGroupBean.class, params, "type", "image");
    }

    /**
     * The list query order is type, category, page, whatever the argument order.
     */
    public void loadCategoryVideos(int page, String categoryId, RequestParams params) {
        get("material/list", MaterialVideoBean.class, params, "type", "video", "category", categoryId, "page", page);
    }

    public void requestMaterials(int page, String categoryId, RequestParams params) {
        get("material/list", MaterialVideoBean.class, params, "type", "image", "category", categoryId, "page", page);
    }

    public void searchVideos(int page, String keyword, RequestParams params) {
        get("material/search", VideoSearchBean.class, params, "type", "video", "keyword", keyword, "page", page);
    }

    /**
     * Image counterpart of searchVideos: same endpoint and answer class, with "type" set to image.
     */
    public void searchMaterials(int page, String keyword, RequestParams params) {
        get("material/search", VideoSearchBean.class, params, "type", "image", "keyword", keyword, "page", page);
    }
}
