// Stand-in for LoopView's item-scroll listener (com.weigan.loopview, not on Maven Central), under
// the name the code uses.
package wheel;

import com.weigan.loopview.LoopView;

public interface WheelScrollListener {
    void onScrollStateChanged(LoopView loopView, int oldY, int y, int itemHeight, int regularHeight);

    void onScrolling(LoopView loopView, int scrollState, int scrollDistanceY, int scrollTop);
}
