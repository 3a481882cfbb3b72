/*
 * Copies launch-intent extras into the screen's annotated fields before they are used. Each string
 * field keeps its current value when the intent has no extras bundle or lacks the key, and isFree
 * keeps its current value as the int default. medias is read as a serializable extra and is
 * overwritten even when that extra is absent.
 */
package com.aldatro.video.ui.template;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class TemplateActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    TemplateActivity substitute = (TemplateActivity)target;
    // The null check on getExtras() comes first because getString is called on the bundle itself.
    substitute.filePath = substitute.getIntent().getExtras() == null ? substitute.filePath : substitute.getIntent().getExtras().getString("filePath", substitute.filePath);
    substitute.isFree = substitute.getIntent().getIntExtra("isFree", substitute.isFree);
    substitute.templateName = substitute.getIntent().getExtras() == null ? substitute.templateName : substitute.getIntent().getExtras().getString("templateName", substitute.templateName);
    substitute.categoryId = substitute.getIntent().getExtras() == null ? substitute.categoryId : substitute.getIntent().getExtras().getString("categoryId", substitute.categoryId);
    // getSerializableExtra returns null when the key is missing, so medias can end up null here.
    substitute.medias = (java.util.ArrayList<com.luck.picture.lib.entity.LocalMedia>)substitute.getIntent().getSerializableExtra("medias");
  }
}
