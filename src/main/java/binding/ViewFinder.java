package binding;

import android.view.View;

/**
 * Looks up the views that the generated *_ViewBinding classes bind. A view that is missing, or
 * that has another type than the field, fails at once with a message naming the field.
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    public static View findRequiredView(View source, int id, String who) {
        View view = source.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("Required view '" + resourceName(source, id) + "' with ID " + id
                    + " for " + who + " was not found.");
        }
        return view;
    }


    public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> cls) {
        return castView(findRequiredView(source, id, who), id, who, cls);
    }


    public static <T> T castView(View view, int id, String who, Class<T> cls) {
        try {
            return cls.cast(view);
        } catch (ClassCastException e) {
            throw new IllegalStateException("View '" + resourceName(view, id) + "' with ID " + id + " for " + who
                    + " was of the wrong type.", e);
        }
    }

    private static String resourceName(View view, int id) {
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }
}
