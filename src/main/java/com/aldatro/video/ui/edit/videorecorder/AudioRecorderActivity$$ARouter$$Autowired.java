/*
 * Copies two string extras from the intent that launched AudioRecorderActivity into its fields:
 * "type_template_file" goes to templateFile and "recode_name" goes to recordName. When the intent
 * carries no extras, or a key is absent, each field keeps the value it already had.
 */
package com.aldatro.video.ui.edit.videorecorder;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class AudioRecorderActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    AudioRecorderActivity substitute = (AudioRecorderActivity)target;
    substitute.templateFile = substitute.getIntent().getExtras() == null ? substitute.templateFile : substitute.getIntent().getExtras().getString("type_template_file", substitute.templateFile);
    substitute.recordName = substitute.getIntent().getExtras() == null ? substitute.recordName : substitute.getIntent().getExtras().getString("recode_name", substitute.recordName);
  }
}
