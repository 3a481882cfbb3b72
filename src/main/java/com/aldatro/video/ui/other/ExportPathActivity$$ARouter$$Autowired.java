/*
 * Runs as ARouter's injector for ExportPathActivity: inject copies the "currentTab" int extra from
 * the launching intent into the activity's currentTab field, and when the intent lacks that extra
 * the field keeps its existing value, 0 by default.
 */
package com.aldatro.video.ui.other;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class ExportPathActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        ExportPathActivity substitute = (ExportPathActivity) target;
        substitute.currentTab = substitute.getIntent().getIntExtra("currentTab", substitute.currentTab);
    }
}
