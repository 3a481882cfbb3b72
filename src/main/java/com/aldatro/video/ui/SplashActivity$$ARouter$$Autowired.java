/*
 * Injects routing arguments into SplashActivity by reading the isFront boolean extra from the
 * launching intent into its front field.
 */
package com.aldatro.video.ui;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class SplashActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    SplashActivity activity = (SplashActivity)target;
    // The field's current value is the default, so a missing extra leaves front unchanged.
    activity.front = activity.getIntent().getBooleanExtra("isFront", activity.front);
  }
}
