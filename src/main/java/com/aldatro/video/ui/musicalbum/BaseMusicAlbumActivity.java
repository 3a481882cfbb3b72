/*
 * Activity base typed by a timeline player; loading this class turns on AppCompat vector drawables
 * from resources for the whole process.
 */
package com.aldatro.video.ui.musicalbum;

import androidx.appcompat.app.AppCompatDelegate;

import app.editor.preview.TimelinePlayerBase;

import com.aldatro.video.base.JFTBaseActivity;

public class BaseMusicAlbumActivity<T extends TimelinePlayerBase> extends JFTBaseActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
