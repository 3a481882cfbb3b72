package callback;

/**
 * Told when the edit menu's back entry is tapped.
 */
public interface FuncClickCallback {
    void onFuncClick();
}
