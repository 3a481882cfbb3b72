// Stand-in for top.defaults colorpicker (not on Maven Central): observer of the picked colour.
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
