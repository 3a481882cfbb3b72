/*
 * Keeps lists of puzzle image models grouped under the keys "puzzleImg1" to "puzzleImg9". The
 * lists come from a bundled "puzzles.json" asset, loaded on a background thread when the singleton
 * is first created, and optionally from a downloaded file of the same format. Both sources are
 * parsed by the same key loop. A later parse replaces the list for each key it contains and leaves
 * the other keys as they were. Readers call getPuzzles with a template number, and it may find
 * nothing until a load has finished.
 */
package app.editor3;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.PuzzleImgModel;

import download.BatchDownloader;
import typetoken.TypeToken;
import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import util.MainHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PuzzleImgRepository {

    private static final String TAG = "PuzzleImgRepository";

    private static PuzzleImgRepository instance;

    public static int PUZZLE_COUNT = 9;

    /**
     * A concurrent map, because background loads write to it while callers read through
     * getPuzzles.
     */
    private Map<String, List<PuzzleImgModel>> imagesByKey = new ConcurrentHashMap<>();

    private PuzzleImgRepository() {
        // The bundled load runs in the background, so the map starts out empty.
        MainHandler.getInstance().runInBackground(this::loadBundledPuzzlesTask);
    }

    /**
     * The first call creates the instance, which also starts the bundled load.
     */
    public static PuzzleImgRepository getInstance() {
        if (instance == null) {
            instance = new PuzzleImgRepository();
        }
        return instance;
    }

    private void loadBundledPuzzles() {
        try {
            InputStreamReader isr = new InputStreamReader(JFTBaseApplication.instance.getAssets().open("puzzles.json"), "UTF-8");
            BufferedReader reader = new BufferedReader(isr);
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            isr.close();

            // Lines were joined without newlines, and JSON parsing does not need them.
            JSONObject jb = new JSONObject(builder.toString());
            Gson jsonMapper = new Gson();
            // keys puzzleImg1 .. puzzleImg9
            for (int i = 1; i < 10; i++) {
                String imgKey = "puzzleImg" + i;
                if (jb.has(imgKey)) {
                    // Each key's value is turned back into text with toString and mapped by Gson
                    // into a list of models. A missing key is skipped. Any read or parse error
                    // stops the remaining keys and is only logged, and the keys stored so far stay
                    // in place.
                    Object object = jb.get(imgKey);
                    List<PuzzleImgModel> puzzleImgModels = jsonMapper.fromJson(object.toString(), new TypeToken<List<PuzzleImgModel>>() {
                    }.getType());
                    imagesByKey.put(imgKey, puzzleImgModels);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void parsePuzzlesFile(String puzzlesFilePath) {
        try {
            // Uses the same key loop as the bundled load, but reads from a file path instead of an
            // asset.
            String data = FileUtil.readTextFile(puzzlesFilePath);
            JSONObject jb = new JSONObject(data);
            Gson jsonMapper = new Gson();
            for (int i = 1; i < 10; i++) {
                String imgKey = "puzzleImg" + i;
                if (jb.has(imgKey)) {
                    Object object = jb.get(imgKey);
                    List<PuzzleImgModel> puzzleImgModels = jsonMapper.fromJson(object.toString(), new TypeToken<List<PuzzleImgModel>>() {
                    }.getType());
                    imagesByKey.put(imgKey, puzzleImgModels);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void loadBundledPuzzlesTask() {
        loadBundledPuzzles();
    }

    public void downloadPuzzles(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The local target path is derived from the url, and the downloader writes into that
        // path's parent directory under its file name.
        String thumbFilePath = MediaFileUtils.getDownloadPath(url);
        File thumbFile = new File(thumbFilePath);
        BatchDownloader.downloadAll(Collections.singletonList(new BatchDownloader.DownloadRequest(url, thumbFile.getParent(), thumbFile.getName(), true, true)), new BatchDownloader.BatchCallbackAdapter() {
            private void loadPuzzlesFromDir(String dirPath) {
                String puzzlesFilePath = dirPath + File.separator + "puzzles.json";
                if (new File(puzzlesFilePath).exists()) {
                    parsePuzzlesFile(puzzlesFilePath);
                }
            }

            @Override
            public void onDownloadSuccess() {
                super.onDownloadSuccess();
                // Parsing runs in the background and happens only if "puzzles.json" exists under
                // the downloaded path. Otherwise the map is unchanged.
                MainHandler.getInstance().runInBackground(() -> loadPuzzlesFromDir(thumbFilePath));
            }
        });
    }

    /**
     * Template 3 looks up "puzzleImg3". An unknown number or a key not loaded yet gives a new
     * empty list. Otherwise the stored list itself is returned, so changes made by the caller show
     * up in the repository.
     */
    public List<PuzzleImgModel> getPuzzles(int template) {
        List<PuzzleImgModel> result = new ArrayList<>();
        List<PuzzleImgModel> puzzleImgModels = imagesByKey.get("puzzleImg" + template);
        if (puzzleImgModels != null) {
            return puzzleImgModels;
        }
        return result;
    }

}
