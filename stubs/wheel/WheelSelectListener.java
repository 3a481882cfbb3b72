// Stand-in for LoopView's item-selected listener (com.weigan.loopview, not on Maven Central), under
// the name the code uses.
package wheel;

public interface WheelSelectListener {
    void onSelected(int index);
}
