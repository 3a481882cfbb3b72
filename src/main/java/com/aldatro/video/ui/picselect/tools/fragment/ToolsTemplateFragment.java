/*
 * Shows one category's templates in a two-column staggered grid that loads page by page through
 * the base fragment's presenter. initViews sets up pull-to-refresh and turns its spinner on,
 * initData builds the grid and adapter, and initListeners sends the first request. Scrolling down
 * to the last item raises pageIndex and asks for the next page. onSuccess stops the spinner, then
 * replaces the rows on page 1 or appends them on later pages, so pageIndex decides both what is
 * requested and how the result is merged. Tapping a template opens a detail screen by route,
 * passing the item.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.ToolsEmoTemplateModule;
import com.aldatro.video.model.ToolsTemplateTypeBean;
import com.aldatro.video.ui.picselect.tools.fragment.template.ToolTemplateItemAdapter;

import app.model.ApiResponse;
import log.Logger;
import request.RequestParams;

public class ToolsTemplateFragment extends JFTBaseFragment {

    /**
     * RGB colors running from violet through blue, cyan, green and yellow to red.
     */
    public static final int[] SPECTRUM_COLORS = {8388863, 8388863, 8257791, 8061183, 7930111, 7733503, 7602431, 7405823, 7274751,
            7078143, 6947071, 6750463, 6619391, 6422783, 6291711, 6095103, 5964031, 5767423, 5636351, 5439743, 5308671,
            5112063, 4980991, 4784383, 4653311, 4456703, 4325631, 4129023, 3932415, 3801343, 3604735, 3473663, 3277055,
            3145983, 2949375, 2818303, 2621695, 2490623, 2294015, 2162943, 1966335, 1835263, 1638655, 1507583, 1310975,
            1179903, 983295, 852223, 655615, 524543, 327935, 196863, 511, 1791, 3071, 4351, 5631, 6911, 8191, 9471,
            10751, 12031, 13311, 14591, 15871, 17151, 18431, 19711, 20991, 22271, 23551, 24831, 26111, 27391, 28671,
            29951, 31231, 32511, 33791, 35071, 36351, 37631, 38911, 40191, 41471, 42751, 44031, 45311, 46591, 47871,
            49151, 50431, 51711, 52991, 54271, 55551, 56831, 58111, 59391, 60671, 61951, 63231, 64511, 65532, 65527,
            65522, 65517, 65512, 65507, 65502, 65497, 65492, 65487, 65482, 65477, 65472, 65467, 65462, 65457, 65452,
            65447, 65442, 65437, 65432, 65427, 65422, 65417, 65412, 65407, 65402, 65397, 65392, 65387, 65382, 65377,
            65372, 65367, 65362, 65357, 65352, 65347, 65342, 65337, 65332, 65327, 65322, 65317, 65312, 65307, 65302,
            65297, 65292, 65287, 65282, 261888, 589568, 917248, 1244928, 1572608, 1900288, 2227968, 2555648, 2883328,
            3211008, 3538688, 3866368, 4194048, 4521728, 4849408, 5177088, 5504768, 5832448, 6160128, 6487808, 6815488,
            7143168, 7470848, 7798528, 8126208, 8453888, 8781568, 9109248, 9436928, 9764608, 10092288, 10419968,
            10747648, 11075328, 11403008, 11730688, 12058368, 12386048, 12713728, 13041408, 13369088, 13696768,
            14024448, 14352128, 14679808, 15007488, 15335168, 15662848, 15990528, 16318208, 16645888, 16775936,
            16774656, 16773376, 16772096, 16770816, 16769536, 16768256, 16766976, 16765696, 16764416, 16763136,
            16761856, 16760576, 16759296, 16758016, 16756736, 16755456, 16754176, 16752896, 16751616, 16750336,
            16749056, 16747776, 16746496, 16745216, 16743936, 16742656, 16741376, 16740096, 16738816, 16737536,
            16736256, 16734976, 16733696, 16732416, 16731136, 16729856, 16728576, 16727296, 16726016, 16724736,
            16723456, 16722176, 16720896, 16719616, 16718336, 16717056, 16715776, 16714496, 16713216, 16711680};

    /**
     * Page of the latest request. It starts at 1, pull-to-refresh resets it to 1 and the scroll
     * listener raises it. onSuccess reads it to choose between replacing and appending the rows.
     */
    private int pageIndex = 1;
    /**
     * Set only by newInstance and not restored when the fragment is recreated, so requestTemplates
     * falls back to the arguments when this is null.
     */
    private ToolsTemplateTypeBean.Item selectedItem;
    private ToolTemplateItemAdapter templateAdapter;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;
    @BindView(R.id.rv_tempates)
    RecyclerView rvTemplates;
    @BindView(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    private void initRecyclerView() {
        // Two vertical columns. GAP_HANDLING_NONE keeps the manager from moving items between
        // columns to close gaps after the data changes.
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        rvTemplates.setLayoutManager(mLayoutManager);
        // Keeps up to 100 off-screen item views. Removing the item animator makes replace and
        // append updates show without change animations.
        rvTemplates.setItemViewCacheSize(100);
        rvTemplates.setItemAnimator(null);
        rvTemplates.setHasFixedSize(true);

        // The cast assumes the host activity is a JFTBaseActivity; any other host throws
        // ClassCastException here.
        JFTBaseActivity activity = (JFTBaseActivity) getActivity();
        // Item clicks go to the static openTemplateItem, which needs no fragment state.
        templateAdapter = new ToolTemplateItemAdapter(activity, ToolsTemplateFragment::openTemplateItem);
        rvTemplates.setAdapter(templateAdapter);
        rvTemplates.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Records whether the last scroll delta pointed down. onScrolled sets it and
            // onScrollStateChanged reads it once scrolling settles.
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

                // The check runs only when scrolling stops, so a fling asks for at most one new
                // page when it comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The manager reports one last-visible position per column, and the largest is
                    // the bottom-most item on screen. Example: columns ending at 17 and 19 with 20
                    // items give 19 == 20 - 1, so the next page loads if the last move was
                    // downward.
                    int maxPosition = maxValue(layoutManager.findLastVisibleItemPositions(new int[layoutManager.getSpanCount()]));
                    if (maxPosition == layoutManager.getItemCount() - 1 && scrolledDown) {
                        loadNextPage();
                    }
                }
            }

            private void loadNextPage() {
                try {
                    // The increment comes before the request, so onSuccess sees a page above 1 and
                    // appends instead of replacing.
                    pageIndex ++;
                    requestTemplates(false);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the final delta before the list goes idle counts; a last upward or zero
                // delta clears the flag and blocks loading.
                scrolledDown = dy>0;
            }

            private int maxValue(int[] positions) {
                // Starting at Integer.MIN_VALUE lets any reported position, including -1 for an
                // empty column, replace it.
                int maxValue = Integer.MIN_VALUE;

                for (int value : positions) {
                    if (value > maxValue) {
                        maxValue = value;
                    }
                }
                return maxValue;
            }
        });

    }

    /**
     * The category goes into the field and, when not null, into the arguments under
     * "tool_template_category_id" so the id outlives recreation. With a null item no arguments are
     * set, and requests use category 1.
     */
    public static ToolsTemplateFragment newInstance(ToolsTemplateTypeBean.Item item) {
        ToolsTemplateFragment fragment = new ToolsTemplateFragment();
        fragment.selectedItem = item;
        if (item != null) {
            Bundle args = new Bundle();
            args.putLong("tool_template_category_id", item.getId());
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Builds the "/ui/func/ToolsEmoTemplateActivity" route and passes the clicked item as a
     * Parcelable under "tag_tool_template_item".
     */
    private static void openTemplateItem(ToolsEmoTemplateModule.ToolsEmoTemplateItem item) {
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/ui/func/ToolsEmoTemplateActivity")
                .withParcelable("tag_tool_template_item", item).navigation();
    }

    /**
     * Runs on pull-to-refresh. Resetting to page 1 makes the response replace the whole list.
     */
    private void reloadFirstPage() {
        pageIndex = 1;
        requestTemplates(false);
    }

    private void requestTemplates(boolean allData) {
        // Resolves the category in order: the field, then the saved argument, then 1.
        long categoryId = selectedItem != null ? selectedItem.getId()
                : (getArguments() == null ? 1L : getArguments().getLong("tool_template_category_id", 1L));
        // Sends the current page and category, marks whether this is page 1, and tags the request
        // with the selected item's string form.
        presenter.loadTemplates(pageIndex, categoryId, new RequestParams(false, pageIndex == 1, "loadEmoTemplate@" + selectedItem, this));
    }

    @Override
    public void initData() {
        super.initData();
        initRecyclerView();
    }

    @Override
    public void initViews(View... value) {
        super.initViews(value);
        // Hides the base loading view; the swipe spinner shows progress for the first load
        // instead.
        setLoadingVisible(false);

        mSwipeRefreshLayout.setOnRefreshListener(this::reloadFirstPage);
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Sends the request for the current pageIndex, which is 1 on a new instance.
        requestTemplates(false);
    }

    @Override
    public View createContentView() {
        // Inflates with no parent, so the root's layout parameters from XML are not applied here.
        return getLayoutInflater().inflate(R.layout.fragment_tools_template_layout, null);
    }

    @Override
    public void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        // Responses of other types get only the base class's handling.
        if (response instanceof ToolsEmoTemplateModule) {

            // The bound views are nulled in onDestroyView, so a response that arrives afterward
            // skips the spinner update.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if (templateAdapter != null) {
                // Page 1 comes from a refresh or the first load, so its list replaces the old
                // rows; any higher page is appended.
                if (pageIndex == 1) {
                    templateAdapter.replaceItems(((ToolsEmoTemplateModule) response).data.list);
                } else {
                    templateAdapter.addItems(((ToolsEmoTemplateModule) response).data.list);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Fills the @BindView fields from the view the base class built; they stay null until this
        // runs.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the bound views back to null. Calling it a second time throws
        // IllegalStateException.
        unbinder.unbind();
    }
}
