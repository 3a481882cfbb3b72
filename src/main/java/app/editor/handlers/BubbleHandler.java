/*
 * Lets the user pick a decorative image as the background of the selected text item, from a
 * four-column grid. showEditView fills the shared bubbles list once, then binds the RecyclerView
 * and its adapter, and a tapped cell becomes the only selected model. The first cell clears the
 * text background at once. Any other cell downloads its image on the application executor and
 * copies it into the composition's textBackground folder; back on the UI thread, the image name
 * and the model's geometry are written into the text's background config before UpdateBubbleTask
 * pushes the change to the timeline. Each stage rechecks that a text is still selected.
 */
package app.editor.handlers;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorBubbleModel;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import app.file.FileUtil;
import log.Logger;
import util.HashUtils;
import util.MainHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import editor.EditorContext;

import timeline.TimelinePresenter;

public class BubbleHandler<T> extends TimelineEditHandler<T> {
	/**
	 * Built once by fillBubbleList and reused across showEditView calls; its isSelect flags are
	 * the grid's selection state, and after any tap exactly one is set.
	 */
	private List<VEditorBubbleModel> bubbles = new ArrayList<>();
	/**
	 * Created by setupRecycler; refreshAdapter builds it on demand while it is still null.
	 */
	private RecyclerAdapter<VEditorBubbleModel> adapter;
	private RecyclerView bubbleList;

	public BubbleHandler(EditorContext editorContext, RelativeLayout root, TimelinePresenter<T> presenter) {
		super(editorContext, root, presenter);
	}


	private void saveBubbleAsync(VEditorBubbleModel item) {
		// Skips when no text is selected; the work runs off the main thread because
		// saveBubbleImage blocks on the Glide future.
		if (getSelectedText() == null)return;
		JFTBaseApplication.instance.getExecutor().execute(() -> saveBubbleImage(item));
	}

	private void setupRecycler() {
		// The spacing matches the 10dp gaps subtracted when cell sizes are computed in convert.
		bubbleList.addItemDecoration(new GridSpacingItemDecoration(4, ScreenUtils.dip2px(getActivity(),10),false));
		GridLayoutManager verticalGridLayoutManager = new GridLayoutManager(getActivity(), 4);
		bubbleList.setLayoutManager(verticalGridLayoutManager);
		adapter = new RecyclerAdapter<VEditorBubbleModel>(getActivity(), R.layout.bubble_layout) {
			@Override
			protected void convert(ViewHolder holder, VEditorBubbleModel data) {
				View frameView = holder.getView(R.id.v_frame);
				if (data.isSelect) {
					frameView.setVisibility(View.VISIBLE);
				} else {
					frameView.setVisibility(View.GONE);
				}
				ImageView imgView = holder.getView(R.id.iv_img);
				ViewGroup.LayoutParams parentParams = holder.getItemView().getLayoutParams();
				// Square cells: the screen width minus five 10dp gaps, split four ways; e.g. a
				// 1080px screen with 10dp = 30px gives (1080 - 150) / 4 = 232px.
				parentParams.height = parentParams.width = (com.aldatro.video.utils.ScreenUtils.getScreenWidth(getActivity()) - 5*ScreenUtils.dip2px(getActivity(),10))/4;
				holder.getItemView().setLayoutParams(parentParams);
				RelativeLayout.LayoutParams imgParams = ((RelativeLayout.LayoutParams) imgView.getLayoutParams());
				// A 6dp inset on each side leaves the image box; with 6dp = 18px, a 232px cell
				// leaves 196px.
				int availableWidth = parentParams.width - ScreenUtils.dip2px(getActivity(), 6) * 2;
				int availableHeight = parentParams.height - ScreenUtils.dip2px(getActivity(), 6) * 2;
				// A ratio above 1 means the model's nominal size overflows the box, and the larger
				// ratio shrinks both sides so the aspect holds. Example: 300x74 in a 196px box
				// gives ratios 1.53 and 0.38, so the width becomes 196 and the height (int)(74 /
				// 1.53) = 48.
				float widthRatio = data.width/(availableWidth*1.0f);
				float heightRatio = data.height/(availableHeight*1.0f);
				if (widthRatio>=1) {
					if (widthRatio>=heightRatio) {
						imgParams.width = availableWidth;
						imgParams.height = (int) (data.height/widthRatio);
					} else {
						imgParams.height = availableHeight;
						imgParams.width = (int) (data.width/heightRatio);
					}
				} else {
					if (heightRatio>=1) {
						imgParams.height = availableHeight;
						imgParams.width = (int) (data.width/heightRatio);
					} else {
						// Both ratios are below 1, so the image is shown at its nominal pixel size
						// and never enlarged.
						imgParams.height = data.height;
						imgParams.width = data.width;
					}
				}

				imgView.setLayoutParams(imgParams);
				// Only the first entry has an empty path, so it shows the none icon.
				if (!TextUtils.isEmpty(data.path)) {
					getActivity().loadImageWithDefault(imgView, data.path, -1);
				} else {
					imgView.setImageResource(R.drawable.icon_none);
				}
				holder.getItemView().setOnClickListener(view -> {
					// Clearing every flag and then setting this one keeps a single selection; the
					// full refresh redraws the frame on both the old and the new cell.
					for (VEditorBubbleModel bubbleModel : bubbles) {
						bubbleModel.isSelect = false;
					}
					data.isSelect = true;
					notifyDataSetChanged();
					// Position 0 is the empty-path entry. It removes the background at once by
					// emptying the image name and replacing the config with a new default one,
					// with no download.
					if (holder.getItemPosition() == 0) {
						//清除文字背景
						if (getSelectedText() == null)return;
						reportEdit("气泡");
						getSelectedText().setTextBgImageName("");
						getSelectedText().setBackgroundConfig(new VideoTextEntity.BackgroundConfig());
						getTimelineController().updateTextEntity(getSelectedText(), true);
						getEventBus().post(new SelectedAsset(getSelectedText()));
					} else {
						// Other cells go through the background download, and the text changes
						// only if that succeeds.
						saveBubbleAsync(data);
					}
				});
			}

		};

		bubbleList.setAdapter(adapter);
	}

	private void saveBubbleImage(VEditorBubbleModel item) {
		// Glide fetches the remote image at the model's nominal size. get() blocks until the file
		// is in Glide's cache or throws; a throw lands in the catch, which only logs.
		Future<File> future = Glide.with(getActivity()).download(item.path).submit(item.width, item.height);
		try {
			File file = future.get();
			String savePath = file.getAbsolutePath();
			// The name is a hash of the cached file path plus .png, so the same cached image
			// always maps to the same file name in the composition folder.
			String cropFileName = HashUtils.hash(savePath) + ".png";
			int copyR = FileUtil.copyFile(savePath, getComposition().editorDirectory+"/textBackground/" + cropFileName);
			// Only a zero result from copyFile leads to the text update; any other result ends
			// silently.
			if (copyR == 0) {
				getActivity().runOnUiThread(() -> {
					// Rechecked because the selection can change while the download runs.
					if (getSelectedText() == null) return;
					reportEdit("气泡");
					getSelectedText().setTextBgImageName(cropFileName);
					// Copies the model's size and cgRect values into the config so it matches the
					// image just chosen.
					getSelectedText().getBackgroundConfig().fileName = cropFileName;
					getSelectedText().getBackgroundConfig().cgRectHeight = item.cgRectHeight;
					getSelectedText().getBackgroundConfig().cgRectWidth = item.cgRectWidth;
					getSelectedText().getBackgroundConfig().width = item.width;
					getSelectedText().getBackgroundConfig().height = item.height;
					getSelectedText().getBackgroundConfig().cgRectX = item.cgRectX;
					getSelectedText().getBackgroundConfig().cgRectY = item.cgRectY;
					// The timeline update and the selection event run in a later main-thread pass
					// through UpdateBubbleTask, after these config writes.
					MainHandler.getInstance().postOnMain(new UpdateBubbleTask(this));
				});
			}
		}  catch (Exception e) {
			Logger.error(logTag, e);
		}
	}

	private void refreshAdapter() {
		// Covers the case where setupRecycler has not built the adapter yet.
		if (adapter == null) setupRecycler();
		adapter.setData(bubbles);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_select_bubble;
	}

	@Override
	public void showEditView(SelectedAsset value) {
		super.showEditView(value);
		fillBubbleList();
		bubbleList = (RecyclerView) contentView.findViewById(R.id.rv_bubble);
		setupRecycler();
		refreshAdapter();
	}

	public void fillBubbleList() {
		// Runs only once: a non-empty list is kept together with its selection flags.
		if (bubbles.size()>0) return;
		for (int i = 0; i < 29; i++) {
			// Index 27 is skipped, so 28 entries are built, and each model after index 27 sits one
			// position before its index. configureBubble still gets the index, so the geometry
			// follows the image number in the path.
			if (i == 27) continue;
			VEditorBubbleModel bubble = new VEditorBubbleModel();
			bubble.isSelect = false;
			// Entry 0 gets an empty path, a 110x110 size and an all-zero rectangle; convert and
			// the click handler treat it as the no-background choice.
			if (i == 0) {
				bubble.path = "";
			} else {
				bubble.path = String.format("http://cdn.bubbles.example/textbg/textbg%s.png",i);
			}
			configureBubble(bubble, i);
			bubbles.add(bubble);
		}
	}

	/**
	 * Sets the nominal width and height, which are used for grid sizing and the Glide request, and
	 * the cgRect values that are copied into the text's background config. A type with no matching
	 * case leaves the model unchanged.
	 */
	public void configureBubble(VEditorBubbleModel item, int type) {
		switch (type) {
			case 0:
				item.width = 110;
				item.height = 110;
				item.cgRectX = 0;
				item.cgRectY = 0;
				item.cgRectWidth = 0;
				item.cgRectHeight = 0;
				break;
			case 1:
				item.width = 300;
				item.height = 74;
				item.cgRectX = 46;
				item.cgRectY = 6;
				item.cgRectWidth = 235;
				item.cgRectHeight = 58;
				break;
			case 2:
				item.width = 400;
				item.height = 183;
				item.cgRectX = 35;
				item.cgRectY = 35;
				item.cgRectWidth = 330;
				item.cgRectHeight = 110;
				break;
			case 3:
				item.width = 400;
				item.height = 119;
				item.cgRectX = 0;
				item.cgRectY = 0;
				item.cgRectWidth = 400;
				item.cgRectHeight = 84;
				break;
			case 4:
				item.width = 400;
				item.height = 135;
				item.cgRectX = 58;
				item.cgRectY = 0;
				item.cgRectWidth = 286;
				item.cgRectHeight = 93;
				break;
			case 5:
				item.width = 250;
				item.height = 156;
				item.cgRectX = 91;
				item.cgRectY = 7;
				item.cgRectWidth = 129;
				item.cgRectHeight = 140;
				break;
			case 6:
				item.width = 400;
				item.height = 50;
				item.cgRectX = 50;
				item.cgRectY = 2;
				item.cgRectWidth = 345;
				item.cgRectHeight = 43;
				break;
			case 7:
				item.width = 300;
				item.height = 111;
				item.cgRectX = 42;
				item.cgRectY = 9;
				item.cgRectWidth = 238;
				item.cgRectHeight = 91;
				break;
			case 8:
				item.width = 300;
				item.height = 151;
				item.cgRectX = 25;
				item.cgRectY = 42;
				item.cgRectWidth = 187;
				item.cgRectHeight = 74;
				break;
			case 9:
				item.width = 300;
				item.height = 229;
				item.cgRectX = 42;
				item.cgRectY = 49;
				item.cgRectWidth = 211;
				item.cgRectHeight = 121;
				break;
			case 10:
				item.width = 300;
				item.height = 112;
				item.cgRectX = 23;
				item.cgRectY = 25;
				item.cgRectWidth = 254;
				item.cgRectHeight = 61;
				break;
			case 11:
				item.width = 300;
				item.height = 179;
				item.cgRectX = 17;
				item.cgRectY = 35;
				item.cgRectWidth = 264;
				item.cgRectHeight = 105;
				break;
			case 12:
				item.width = 400;
				item.height = 81;
				item.cgRectX = 64;
				item.cgRectY = 12;
				item.cgRectWidth = 323;
				item.cgRectHeight = 54;
				break;
			case 13:
				item.width = 400;
				item.height = 96;
				item.cgRectX = 79;
				item.cgRectY = 3;
				item.cgRectWidth = 315;
				item.cgRectHeight = 89;
				break;
			case 14:
				item.width = 400;
				item.height = 96;
				item.cgRectX = 79;
				item.cgRectY = 3;
				item.cgRectWidth = 315;
				item.cgRectHeight = 89;
				break;
			case 15:
				item.width = 300;
				item.height = 75;
				item.cgRectX = 94;
				item.cgRectY = 14;
				item.cgRectWidth = 173;
				item.cgRectHeight = 45;
				break;
			case 16:
				item.width = 400;
				item.height = 180;
				item.cgRectX = 65;
				item.cgRectY = 32;
				item.cgRectWidth = 329;
				item.cgRectHeight = 99;
				break;
			case 17:
				item.width = 300;
				item.height = 137;
				item.cgRectX = 35;
				item.cgRectY = 35;
				item.cgRectWidth = 230;
				item.cgRectHeight = 71;
				break;
			case 18:
				item.width = 300;
				item.height = 136;
				item.cgRectX = 32;
				item.cgRectY = 33;
				item.cgRectWidth = 235;
				item.cgRectHeight = 70;
				break;
			case 19:
				item.width = 400;
				item.height = 146;
				item.cgRectX = 19;
				item.cgRectY = 19;
				item.cgRectWidth = 348;
				item.cgRectHeight = 92;
				break;
			case 20:
				item.width = 400;
				item.height = 168;
				item.cgRectX = 32;
				item.cgRectY = 42;
				item.cgRectWidth = 339;
				item.cgRectHeight = 82;
				break;
			case 21:
				item.width = 300;
				item.height = 173;
				item.cgRectX = 32;
				item.cgRectY = 25;
				item.cgRectWidth = 236;
				item.cgRectHeight = 89;
				break;
			case 22:
				item.width = 300;
				item.height = 256;
				item.cgRectX = 42;
				item.cgRectY = 54;
				item.cgRectWidth = 199;
				item.cgRectHeight = 124;
				break;
			case 23:
				item.width = 300;
				item.height = 225;
				item.cgRectX = 40;
				item.cgRectY = 28;
				item.cgRectWidth = 216;
				item.cgRectHeight = 127;
				break;
			case 24:
				item.width = 300;
				item.height = 272;
				item.cgRectX = 53;
				item.cgRectY = 109;
				item.cgRectWidth = 205;
				item.cgRectHeight = 124;
				break;
			case 25:
				item.width = 300;
				item.height = 272;
				item.cgRectX = 23;
				item.cgRectY = 47;
				item.cgRectWidth = 253;
				item.cgRectHeight = 124;
				break;
			case 26:
				item.width = 300;
				item.height = 206;
				item.cgRectX = 36;
				item.cgRectY = 21;
				item.cgRectWidth = 246;
				item.cgRectHeight = 134;
				break;
			case 27:
				item.width = 300;
				item.height = 179;
				item.cgRectX = 17;
				item.cgRectY = 36;
				item.cgRectWidth = 264;
				item.cgRectHeight = 105;
				break;
			case 28:
				item.width = 293;
				item.height = 300;
				item.cgRectX = 19;
				item.cgRectY = 73;
				item.cgRectWidth = 255;
				item.cgRectHeight = 216;
				break;
		}
	}
}
