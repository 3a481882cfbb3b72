/*
 * Copies the "loadUrl" and "title" intent extras of a WebActivity into its url and title fields. A
 * field keeps its current value when the intent has no extras or lacks that key, and the extra key
 * "loadUrl" differs from the field name url. target must be a WebActivity, or the cast fails.
 */
package com.aldatro.video;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

import com.alibaba.android.arouter.launcher.ARouter;

public class WebActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    com.aldatro.video.WebActivity substitute = (com.aldatro.video.WebActivity)target;
    substitute.url = substitute.getIntent().getExtras() == null ? substitute.url : substitute.getIntent().getExtras().getString("loadUrl", substitute.url);
    substitute.title = substitute.getIntent().getExtras() == null ? substitute.title : substitute.getIntent().getExtras().getString("title", substitute.title);
  }
}
