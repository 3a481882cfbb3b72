package badge;

import android.content.Context;

import com.aldatro.video.widget.badge.BadgeView;

/**
 * Makes the badges ("new" marks) shown over tool cells.
 */
public final class BadgeFactory {

    private BadgeFactory() {
    }

    public static BadgeView create(Context context) {
        return new BadgeView(context);
    }
}
