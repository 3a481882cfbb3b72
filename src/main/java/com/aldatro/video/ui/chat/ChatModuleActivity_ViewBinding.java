/*
 * Looks up the activity's RecyclerView by id, writes it into rvModule, and clears that field on
 * unbind. unbind nulls the stored activity, so a second call throws.
 */
package com.aldatro.video.ui.chat;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ViewFinder;

public class ChatModuleActivity_ViewBinding implements Unbinder {
  private ChatModuleActivity activity;

  @UiThread
  public ChatModuleActivity_ViewBinding(ChatModuleActivity activity, View view) {
    this.activity = activity;

    // The quoted field name is passed to ViewFinder along with the expected RecyclerView type.
    activity.rvModule = ViewFinder.findRequiredViewAsType(view, R.id.rv_module, "field 'rvModule'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatModuleActivity activity = this.activity;
    if (activity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.activity = null;

    // Clearing the field releases the activity's reference to the view.
    activity.rvModule = null;
  }
}
