/*
 * Builds an overlay panel that lists every text layer of the given PAG files, lets the user
 * rewrite one through an input dialog, and writes the new text back into the file that owns it.
 * showSameTextView inflates the panel and calls initTextList, which fills the adapter from
 * collectTexts. collectTexts also fills two lists kept parallel to the adapter's items, so a
 * tapped position maps back to its file and to that file's text index. The play button only flips
 * a local flag and reports it through TextEditCallback.
 */
package menu;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

import org.libpag.PAGComposition;
import org.libpag.PAGFile;
import org.libpag.PAGText;
import org.libpag.PAGView;

import display.DensityUtils;

/**
 * PAG template text editing panel.
 * Shows editable text layer items in a RecyclerView overlay.
 */
public class SameTextEditor {

    private static final String logTag = "n";

    /**
     * Receives play toggles. While it is null, a tap on the play button changes neither the flag
     * nor the icon.
     */
    private TextEditCallback resourceDownloader;
    private PAGView pagView;
    private RecyclerAdapter adapter;
    /**
     * Local copy of the playback state, seeded by showSameTextView and flipped on each play tap.
     */
    private boolean playing;
    /**
     * Holds the most recent dialog. sure() reads the entered text from this field rather than from
     * its own argument.
     */
    private ExitInputDialog textDialog;
    /**
     * Parallel to the adapter items: entry i is the file that owns item i. For example, file A
     * with two texts and file B with one give [A, A, B].
     */
    private final List<PAGFile> textFiles = new ArrayList<>();
    /**
     * Parallel to textFiles: entry i is item i's index inside its own file. The example above
     * gives [0, 1, 0], so item 2 maps to B's text 0.
     */
    private final List<Integer> textIndices = new ArrayList<>();

    public SameTextEditor(TextEditCallback resourceDownloader) {
        this.resourceDownloader = resourceDownloader;
    }

    public void showSameTextView(PAGView pagView, JFTBaseActivity activity,
                                 RelativeLayout parentView, List<PAGFile> editableFiles,
                                 boolean isPlaying) {
        // Without a parent there is nowhere to attach the panel, so nothing is set up and the
        // fields keep their earlier values.
        if (parentView == null) {
            return;
        }
        this.playing = isPlaying;
        this.pagView = pagView;
        ViewGroup sameTextView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.same_text_view, null);
        // Close and OK both only detach the panel. Edits made through the dialog were already
        // applied in sure(), so the two buttons behave the same.
        sameTextView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentView.removeView(sameTextView);
            }
        });
        sameTextView.findViewById(R.id.iv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentView.removeView(sameTextView);
            }
        });
        final ImageView ivPlay = (ImageView) sameTextView.findViewById(R.id.iv_video_play);
        // The pause icon is shown while not playing and the play icon while playing; the tap
        // handler below keeps the same mapping.
        ivPlay.setImageResource(!isPlaying ? R.drawable.icon_video_pause : R.drawable.icon_video_play);
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resourceDownloader != null) {
                    // The flag is flipped before the icon and the callback are updated, so both
                    // see the new state.
                    playing = !playing;
                    ivPlay.setImageResource(!playing ? R.drawable.icon_video_pause : R.drawable.icon_video_play);
                    resourceDownloader.onPlayToggled(playing);
                }
            }
        });
        RecyclerView rvFileText = (RecyclerView) sameTextView.findViewById(R.id.rv_file_text);
        initTextList(activity, rvFileText, editableFiles);
        // The panel and its parent both get transitions built from 249 dp converted to pixels. The
        // parent's transition is set before addView, so the insertion itself is animated.
        sameTextView.setLayoutTransition(ScreenUtils.createLayoutTransition(activity, DensityUtils.dpToPx(activity, 249.0f)));
        parentView.setLayoutTransition(ScreenUtils.createLayoutTransition(activity, DensityUtils.dpToPx(activity, 249.0f)));
        parentView.addView(sameTextView);
    }

    private void initTextList(JFTBaseActivity activity, RecyclerView rvFileText, List<PAGFile> fileText) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // 1 is the vertical orientation constant.
        layoutManager.setOrientation(1);
        rvFileText.setLayoutManager(layoutManager);
        // collectTexts runs each time the panel is shown, rebuilding the item list and the two
        // index lists together.
        adapter = new RecyclerAdapter<PAGText>(activity, collectTexts(fileText), new int[]{R.layout.item_same_text_view}) {
            @Override
            protected void bindItem(ViewHolder holder, final PAGText textData) {
                // Concatenating with an empty string turns a null text into the literal "null"
                // instead of throwing.
                holder.setText(R.id.tv_content, "" + textData.text);
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The index is the item's position in the list flattened across all files,
                        // and it selects the owning file and that file's text index for replaceText.
                        editText(activity, textData, holder.getItemIndex());
                    }
                });
            }
        };
        rvFileText.setAdapter(adapter);
    }

    /**
     * Flattens the files' text layers in file order, then in layer order. On any exception, such
     * as a null file list, the error is logged and the items gathered so far are returned. The
     * three lists are appended together for each layer, so they stay the same length.
     */
    private List<PAGText> collectTexts(List<PAGFile> fileList) {
        List<PAGText> textList = new ArrayList<>();
        // Cleared first so that positions restart at 0 and match the new adapter list.
        textFiles.clear();
        textIndices.clear();
        try {
            for (PAGFile file : fileList) {
                for (int i = 0; i < file.numTexts(); i++) {
                    textList.add(file.getTextData(i));
                    textFiles.add(file);
                    textIndices.add(i);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return textList;
    }

    private void editText(JFTBaseActivity activity, final PAGText textData, final int index) {
        textDialog = new ExitInputDialog(activity, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String inputStr) {
                try {
                    // An empty entry shows a toast and leaves the text, the file and the list
                    // unchanged.
                    if (TextUtils.isEmpty(textDialog.getContent())) {
                        activity.showToast("请输入不能为空");
                        return;
                    }
                    // The PAGText object is the adapter's own item, so changing it here is what
                    // the list shows after the refresh below.
                    textData.text = textDialog.getContent();
                    // With no view or no composition the file is not touched, but the list still
                    // shows the new text.
                    if (pagView != null) {
                        PAGComposition composition = pagView.getComposition();
                        // The text is replaced in the file that owns it, at that file's own index.
                        // Any exception is logged by the catch below, which also skips the list
                        // refresh.
                        if (composition != null) {
                            textFiles.get(index).replaceText(textIndices.get(index), textData);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(logTag, e);
                }
            }

            @Override
            public void cancel() {
            }
        }, ExitInputDialog.DialogMode.INPUT, false);
        // The current text is shown as the hint.
        textDialog.setSureText("确认").setContentHint(textData.text).setTitleCaption("修改内容");
        textDialog.show();
    }

    /** Callback for play toggle. */
    public interface TextEditCallback {
        /**
         * Called with the new playing flag after each tap.
         */
        void onPlayToggled(boolean playing);
    }
}
