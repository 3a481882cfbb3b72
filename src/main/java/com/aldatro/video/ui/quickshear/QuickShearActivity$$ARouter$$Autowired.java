/*
 * Fills QuickShearActivity's fromTool, selectedAssetId and editorDirectory from the intent that
 * launched it when inject runs. Each field keeps its current value when the matching extra is
 * absent.
 */
package com.aldatro.video.ui.quickshear;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class QuickShearActivity$$ARouter$$Autowired implements ISyringe
{
  private SerializationService serializationService;

  public void inject(Object target)
  {
    this.serializationService = ((SerializationService)ARouter.getInstance().navigation(SerializationService.class));
    QuickShearActivity activity = (QuickShearActivity)target;
    // getBooleanExtra is given the field's current value as the default, so a missing extra leaves
    // true in place.
    activity.fromTool = activity.getIntent().getBooleanExtra("fromTool", activity.fromTool);
    String assetId;
    // getExtras returns null for an intent that carries no extras, so the string fields are read
    // only when a bundle exists.
    if (activity.getIntent().getExtras() == null)
    {
      assetId = activity.selectedAssetId;
    } else {
      assetId = activity.getIntent().getExtras().getString("selectedAssetId", activity.selectedAssetId);
    }
    activity.selectedAssetId = assetId;
    activity.editorDirectory = (activity.getIntent().getExtras() == null ? activity.editorDirectory : activity.getIntent().getExtras().getString("editorDirectory", activity.editorDirectory));
  }
}
