/*
 * Binds SplashActivity's image view and two frame layouts by id from a root view, each through a
 * required lookup that names its field, and sets all three back to null on unbind.
 */
package com.aldatro.video.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  @UiThread
  public SplashActivity_ViewBinding(SplashActivity target, View view) {
    this.target = target;
    target.surfaceView = ViewFinder.findRequiredViewAsType(view, R.id.surfaceView, "field 'surfaceView'", ImageView.class);
    target.idPlayTexture = ViewFinder.findRequiredViewAsType(view, R.id.id_play_texture, "field 'idPlayTexture'", FrameLayout.class);
    target.mSplashContainer = ViewFinder.findRequiredViewAsType(view, R.id.mSplashContainer, "field 'mSplashContainer'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SplashActivity target = this.target;
    // Calling unbind twice throws, because the first call clears target.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;
    target.surfaceView = null;
    target.idPlayTexture = null;
    target.mSplashContainer = null;
  }
}
