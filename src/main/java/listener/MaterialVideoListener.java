package listener;

/**
 * Page switches asked for by a material library page: to the search page (4), or back from the
 * search to the video (1) or image (2) library, with the material type (0 video, 1 image).
 */
public interface MaterialVideoListener {
    void switchPage(int page, int type);
}
