package picker;

/**
 * Told the colour chosen in a colour picker page (SignActivity's pen colour page), as a packed
 * ARGB int.
 */
public interface ColorPickListener {
    void onColorPicked(int color);
}
