/*
 * Fills an ImageFixActivity's imageUrl and fromEdit fields from the intent extras of the same
 * names. When an extra is absent, the field keeps its current value.
 */
package com.aldatro.video.ui.edit.func;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class ImageFixActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);

    ImageFixActivity substitute = (ImageFixActivity) target;
    // getExtras() returns null when the intent has no extras, so in that case imageUrl stays as it
    // is.
    substitute.imageUrl = substitute.getIntent().getExtras() == null ? substitute.imageUrl : substitute.getIntent().getExtras().getString("imageUrl", substitute.imageUrl);
    substitute.fromEdit = substitute.getIntent().getBooleanExtra("fromEdit", substitute.fromEdit);
  }
}
