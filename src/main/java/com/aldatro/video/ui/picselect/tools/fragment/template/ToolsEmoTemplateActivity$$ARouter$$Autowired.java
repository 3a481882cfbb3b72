/*
 * Fills the activity's templateItem field from the launching Intent's parcelable extra stored
 * under "tag_tool_template_item", the same key named in the field's @Autowired annotation.
 */
package com.aldatro.video.ui.picselect.tools.fragment.template;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class ToolsEmoTemplateActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    ToolsEmoTemplateActivity substitute = (ToolsEmoTemplateActivity)target;
    // Any object passed as target is cast without a check, so it must be a
    // ToolsEmoTemplateActivity whose Intent is already set.
    substitute.templateItem = substitute.getIntent().getParcelableExtra("tag_tool_template_item");
  }
}
