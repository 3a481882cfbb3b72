package listener;

/**
 * Told the colour picked in a colour picker, as a packed ARGB int.
 */
public interface ColorChangeListener {
    void onColorChange(int color);
}
