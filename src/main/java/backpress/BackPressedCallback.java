package backpress;

/**
 * A back press callback as the player's back handlers keep it.
 */
public interface BackPressedCallback {
}
