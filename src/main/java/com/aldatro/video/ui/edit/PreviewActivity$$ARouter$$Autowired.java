/*
 * Fills a PreviewActivity's launch fields from its intent extras, reading the four keys named in
 * its @Autowired annotations. When a key is absent, the field keeps the value it already holds, so
 * its initializer acts as the default.
 */
package com.aldatro.video.ui.edit;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class PreviewActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    PreviewActivity substitute = (PreviewActivity)target;
    // Only the string read checks getExtras for null, because Bundle.getString needs a bundle,
    // while Intent's typed getters return the default on their own.
    substitute.templateFile = substitute.getIntent().getExtras() == null ? substitute.templateFile : substitute.getIntent().getExtras().getString("type_template_file", substitute.templateFile);
    substitute.landscape = substitute.getIntent().getBooleanExtra("type_orientation_landscape", substitute.landscape);
    substitute.playing = substitute.getIntent().getBooleanExtra("type_is_playing", substitute.playing);
    substitute.currentTime = substitute.getIntent().getLongExtra("type_is_current_time", substitute.currentTime);
  }
}
