/*
 * Injects routed intent extras into VipActivity. It reads the activity_name string extra into
 * activityName and keeps the field's current value when there are no extras or the key is absent.
 */
package com.aldatro.video.ui.vip;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class VipActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    VipActivity substitute = (VipActivity)target;
    substitute.activityName = substitute.getIntent().getExtras() == null ? substitute.activityName : substitute.getIntent().getExtras().getString("activity_name", substitute.activityName);
  }
}
