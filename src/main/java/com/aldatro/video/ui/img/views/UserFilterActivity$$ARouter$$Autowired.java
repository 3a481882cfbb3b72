/*
 * Copies the "imagePath" string extra from a UserFilterActivity's launch Intent into its imagePath
 * field. With no extras bundle, or no such key, the field keeps its current value.
 */
package com.aldatro.video.ui.img.views;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class UserFilterActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    UserFilterActivity substitute = (UserFilterActivity)target;
    substitute.imagePath = substitute.getIntent().getExtras() == null ? substitute.imagePath : substitute.getIntent().getExtras().getString("imagePath",substitute.imagePath);
  }
}
