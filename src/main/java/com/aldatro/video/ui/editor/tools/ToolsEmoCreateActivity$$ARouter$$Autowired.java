/*
 * Copies the two route extras into a ToolsEmoCreateActivity; inject casts the target and assigns
 * its public fields.
 */
package com.aldatro.video.ui.editor.tools;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

import java.util.ArrayList;

public class ToolsEmoCreateActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        ToolsEmoCreateActivity substitute = (ToolsEmoCreateActivity)target;
        // An unchecked cast of the serializable extra, which yields null when the extra is
        // missing.
        substitute.editFilePaths = (ArrayList<String>)substitute.getIntent().getSerializableExtra("type_emo_edit_file");
        // Keeps the field's current value when the intent has no extras or lacks this key.
        substitute.templateFolder = substitute.getIntent().getExtras() == null ? substitute.templateFolder : substitute.getIntent().getExtras().getString("type_emo_template_folder", substitute.templateFolder);
    }
}
