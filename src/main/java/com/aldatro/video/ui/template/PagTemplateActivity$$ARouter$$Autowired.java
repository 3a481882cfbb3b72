/*
 * Copies the values of the Intent that launched PagTemplateActivity into its injected fields. The
 * three string fields keep their current value when the key is absent or the Intent has no extras
 * bundle, and isMainPag keeps its value when its key is absent. medias is read directly and
 * becomes null when missing. initPagView branches on isMainPag and reads filePath, so these fields
 * have to be set before it runs.
 */
package com.aldatro.video.ui.template;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

import java.util.ArrayList;

public class PagTemplateActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    PagTemplateActivity substitute = (PagTemplateActivity)target;
    substitute.filePath = substitute.getIntent().getExtras() == null ? substitute.filePath : substitute.getIntent().getExtras().getString("filePath", substitute.filePath);
    substitute.moduleName = substitute.getIntent().getExtras() == null ? substitute.moduleName : substitute.getIntent().getExtras().getString("moduleName", substitute.moduleName);
    substitute.musicPath = substitute.getIntent().getExtras() == null ? substitute.musicPath : substitute.getIntent().getExtras().getString("musicPath", substitute.musicPath);
    substitute.medias = (ArrayList) substitute.getIntent().getSerializableExtra("medias");
    substitute.isMainPag = substitute.getIntent().getBooleanExtra("isMainPag", substitute.isMainPag);
  }
}
