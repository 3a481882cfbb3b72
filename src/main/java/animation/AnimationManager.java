/*
 * Maps numeric animation ids to shader file paths under the app's external files directory. A
 * lazily created singleton holds two fixed lists of AnimationType constants, one for entrance and
 * one for exit, built once in the constructor. getAnimationBean searches both lists to resolve an
 * id and, for multi-step types, refreshes the step shader list stored on the enum constant itself.
 * getEffectShaders resolves effect ids to one shader file or to up to four step files, and
 * mapCategory translates category codes. File lookups need a Context to locate the storage root.
 */
package animation;

import android.content.Context;

import com.aldatro.video.model.AnimationBean;
import com.aldatro.video.ui.template.model.RemoteEffects;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.MediaFileUtils;

public class AnimationManager {
    /**
     * Created on the first getInstance call; the constructor is private, so getInstance is the
     * only way to obtain it.
     */
    private static AnimationManager instance;
    //进场
    private ArrayList<AnimationType> enterAnimations = new ArrayList<>();
    //出场
    private ArrayList<AnimationType> exitAnimations = new ArrayList<>();

    /**
     * Fills the entrance and exit lists once. Their contents decide which ids getAnimationBean can
     * resolve: none is in neither list, so only the ids added here can map to anything other than
     * none.
     */
    private AnimationManager() {
        enterAnimations.add(AnimationType.zoom);
        enterAnimations.add(AnimationType.rotatedFall);
        enterAnimations.add(AnimationType.fallRotated);
        enterAnimations.add(AnimationType.rotatedScale);
        enterAnimations.add(AnimationType.scaleRotated);
        enterAnimations.add(AnimationType.shakeZoom);
        enterAnimations.add(AnimationType.fallInRightOut);
        enterAnimations.add(AnimationType.fallInLeftOut);
        enterAnimations.add(AnimationType.rightInFallOut);
        enterAnimations.add(AnimationType.leftInFallOut);
        enterAnimations.add(AnimationType.xScale);
        enterAnimations.add(AnimationType.rotatedWaggle);
        enterAnimations.add(AnimationType.swingLeft);
        enterAnimations.add(AnimationType.swingRight);
        enterAnimations.add(AnimationType.boundsRotated);
        enterAnimations.add(AnimationType.rotatedInside);
        enterAnimations.add(AnimationType.rotatedInOut);
        enterAnimations.add(AnimationType.springBack);
        enterAnimations.add(AnimationType.scaleFade);
        enterAnimations.add(AnimationType.slippery);
        enterAnimations.add(AnimationType.slippery2);
        enterAnimations.add(AnimationType.rotatedCircle);

       //出场
        exitAnimations.add(AnimationType.zoomSmall);
        exitAnimations.add(AnimationType.zoomLarge);
        exitAnimations.add(AnimationType.waggle);
        exitAnimations.add(AnimationType.swirl);
        exitAnimations.add(AnimationType.quake);
        exitAnimations.add(AnimationType.leftCamera);
        exitAnimations.add(AnimationType.shakeDown);
        exitAnimations.add(AnimationType.shakeRight);
        exitAnimations.add(AnimationType.toRightBottom);
        exitAnimations.add(AnimationType.toRightTop);
        exitAnimations.add(AnimationType.toLeftBottom);
        exitAnimations.add(AnimationType.toLeftTop);
        exitAnimations.add(AnimationType.rightCamera);
        exitAnimations.add(AnimationType.swing);
        exitAnimations.add(AnimationType.clock);
        exitAnimations.add(AnimationType.blindWindow);
        exitAnimations.add(AnimationType.shakeLeft);
        exitAnimations.add(AnimationType.rotatedUp);
        exitAnimations.add(AnimationType.rotatedUp2);
        exitAnimations.add(AnimationType.rockDown);
        exitAnimations.add(AnimationType.rockUp);
        exitAnimations.add(AnimationType.rollingLeft);
        exitAnimations.add(AnimationType.rollingRight);
    }

    /**
     * Double-checked lazy creation: the unlocked null check skips locking after the first call,
     * and the second check inside the lock stops two threads that both saw null from each building
     * an instance.
     */
    public static AnimationManager getInstance() {
        if (null == instance) {
            synchronized (AnimationManager.class) {
                if (null == instance) {
                    instance = new AnimationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Resolves typeId to an AnimationType and wraps it with its main shader path. Exit types are
     * searched before entrance types, and the first typeId match wins. An id found in neither list
     * keeps none. The main path is commonPath plus displayName, typeId and .shader, and it is
     * built whether or not that file exists.
     */
    public AnimationBean getAnimationBean(Context context, int typeId) {
        String commonPath = MediaFileUtils.getExternalFilesPath(context) + "/jy_animation/";
        AnimationType animationType = AnimationType.none;
        ArrayList<AnimationType> animationTypes = new ArrayList<>();
        animationTypes.addAll(exitAnimations);
        animationTypes.addAll(enterAnimations);
        for (AnimationType type : animationTypes) {
            if (type.typeId == typeId) {
                animationType = type;
                break;
            }
        }
        String fileName = animationType.displayName + animationType.typeId + ".shader";
        // swirl and blindWindow are the only constants built with multiStep true. For them the
        // step files displayName+typeId+"-1.shader" through "-4.shader" are probed; for example,
        // id 9 checks 9-1 to 9-4 and keeps only the files on disk, in order. shaderPaths lives on
        // the shared enum constant, so it is cleared first, and each call replaces what every
        // holder of that constant sees.
        if (animationType.multiStep) {
            animationType.shaderPaths.clear();
            // i runs from 1 to 4. A missing step is skipped rather than ending the search, so if
            // only -1 and -3 exist the list still gets two paths.
            for (int i = 1; i < 5; i++) {
                String stepFileName = animationType.displayName + animationType.typeId + "-" + i + ".shader";
                File file = new File(commonPath + stepFileName);
                if (file.exists()) {
                    animationType.shaderPaths.add(commonPath + stepFileName);
                }
            }
        }
        return new AnimationBean(commonPath + fileName, animationType);
    }

    //取出特效shaders
    public List<RemoteEffects.ShaderInfo> getEffectShaders(Context context, int typeId) {
        // Looks under jy_effect_shaders for shader<typeId>.shader first; if that file exists it is
        // the only entry. Otherwise it probes shader<typeId>_step1 through _step4 and adds each
        // one that exists, in order. For id 12 with only step1 and step2 on disk, the list holds
        // two paths. If no file exists, the returned list is empty rather than null.
        List<RemoteEffects.ShaderInfo> shaderInfos = new ArrayList<>();
        String commonPath = MediaFileUtils.getExternalFilesPath(context) + "/jy_effect_shaders";
        String fileName = "shader" + typeId + ".shader";
        File file = new File(commonPath + "/" + fileName);
        if (file.exists()) {
            shaderInfos.add(new RemoteEffects.ShaderInfo(commonPath + "/" + fileName));
        } else {
            for (int i = 1; i < 5; i++) {
                fileName = "shader" + typeId + "_step" + i + ".shader";
                file = new File(commonPath + "/" + fileName);
                if (file.exists()) {
                    shaderInfos.add(new RemoteEffects.ShaderInfo(file.getAbsolutePath()));
                }
            }
        }
        return shaderInfos;
    }

    /**
     * Translates a category code through a fixed table: 0→0, 1 and 7→21, 2→1, 3→11, 4→5, 5→22,
     * 6→9. Any other value falls out of the switch and is returned unchanged; for example, 8 gives
     * 8 and -1 gives -1.
     */
    public int mapCategory(int category) {
        switch (category) {
            case 0:
                return 0;
            case 1:
            case 7:
                return 21;
            case 2:
                return 1;
            case 3:
                return 11;
            case 4:
                return 5;
            case 5:
                return 22;
            case 6:
                return 9;
        }
        return category;
    }

    /**
     * Each constant carries a numeric id, a display name, a preview animation address and flags.
     * getAnimationBean matches on typeId and builds shader file names from it, so ids must stay
     * unique. They run from 0 to 45, with none at 0.
     */
    public enum AnimationType {
        none(0, "", "", false),//这个是无动画
        zoom(1, "缩放", "http://cdn.app.example/tempo/4b8d0b88-957e-425a-b107-7096d64c8a1c.gif", true),
        zoomSmall(2, "缩小", "http://cdn.app.example/tempo/29b4ef63-e71a-4baf-98ee-be86d059c552.gif", false),
        zoomLarge(3, "放大", "http://cdn.app.example/tempo/13434be6-eb0d-4616-b664-494e92aabdef.gif", false),
        rotatedFall(4, "旋转降落", "http://cdn.app.example/tempo/acf37567-2ddc-487f-9920-13b92010ff97.gif", true),
        fallRotated(5, "降落旋转", "http://cdn.app.example/tempo/02edea14-9ef5-4e99-afa5-f1bd7995e509.gif", true),
        rotatedScale(6, "旋转缩小", "http://cdn.app.example/tempo/717bec2a-c55a-4e38-9b85-a83ec8187c96.gif", true),
        scaleRotated(7, "缩小旋转", "http://cdn.app.example/tempo/06707b08-ce4a-45a5-a19a-fdbc75c643a0.gif", true),
        waggle(8, "晃动", "http://cdn.app.example/tempo/583da950-3228-4b6d-b99a-7faf6ee46c77.gif", false),
        swirl(9, "扭曲", "http://cdn.app.example/tempo/b1cc41b5-e292-4a32-ba45-66685ffe9e9a.gif", false, true),
        quake(10, "哆嗦", "http://cdn.app.example/tempo/52364081-f036-4188-882b-a27d6b65b675.gif", false),
        leftCamera(11, "左拉镜", "http://cdn.app.example/tempo/5f26683e-6c9f-4e87-bcf4-1635ee72b66b.gif", false),
        shakeDown(12, "向下甩入", "http://cdn.app.example/tempo/f9ea2e72-3966-4874-85ff-a465370873de.gif", false),
        shakeRight(13, "向右甩入", "http://cdn.app.example/tempo/1851c78a-198f-41ed-8fba-22bd61a654af.gif", false),
        toRightBottom(14, "向右下甩入", "http://cdn.app.example/tempo/4f755538-0958-43c5-a416-040d2745f2e2.gif", false),
        toRightTop(15, "向右上甩入", "http://cdn.app.example/tempo/4508091a-e388-489b-8d8d-15fc0466605b.gif", false),
        toLeftBottom(16, "向左下甩入", "http://cdn.app.example/tempo/beb552a2-23d1-4f6b-801f-90d5bee14b10.gif", false),
        toLeftTop(17, "向左上甩入", "http://cdn.app.example/tempo/b8c3c0a5-84ac-4fff-b409-d8f090c1c764.gif", false),
        rightCamera(18, "右拉镜", "http://cdn.app.example/tempo/f6281566-f1d0-417f-9fd8-7ae93add27e7.gif", false),
        swing(19, "摆动", "http://cdn.app.example/tempo/44836e70-1cc5-4635-b948-d6d6769958b6.gif", false),
        clock(20, "摆钟", "http://cdn.app.example/tempo/52a1566e-818d-4ad6-80ab-ae2e43886055.gif", false),
        blindWindow(21, "百叶窗", "http://cdn.app.example/tempo/49375f12-d9bf-4bc6-81ff-1746f484bece.gif", false, true),
        shakeZoom(22, "抖入放大", "http://cdn.app.example/tempo/24848d99-2cad-445c-bffc-bed622ea5346.gif", true),
        fallInRightOut(23, "下降向右", "http://cdn.app.example/tempo/4a1ba746-2a73-4f43-a082-d36afd4de1ec.gif", true),
        fallInLeftOut(24, "下降向左", "http://cdn.app.example/tempo/d189e758-646d-4776-8f12-583d61a385d6.gif", true),
        rightInFallOut(25, "向右下降", "http://cdn.app.example/tempo/38bd84a8-cb3e-420f-94b7-b60c35a67217.gif", true),
        leftInFallOut(26, "向左下降", "http://cdn.app.example/tempo/5631f4f7-ff73-4a21-8ff1-b29c9368dbbf.gif", true),
        xScale(27, "变形缩小", "http://cdn.app.example/tempo/513386e3-8cbc-43e3-b659-22e68bf71ab6.gif", true),
        rotatedWaggle(28, "旋入晃动", "http://cdn.app.example/tempo/437cdeec-bb48-4040-a50d-ac38ede74105.gif", true),
        shakeLeft(29, "向左甩入", "http://cdn.app.example/tempo/0c071fda-9b53-d870-deb7-fb7c709164a5.gif", false),
        rotatedUp(30, "向上转入", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E037.gif", false),
        rotatedUp2(31, "向上转入II", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E038.gif", false),
        rockDown(32, "雨刷", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E039.gif", false),
        rockUp(33, "雨刷II", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E137.gif", false),
        rollingLeft(34, "向右转入", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E237.gif", false),
        rollingRight(35, "向左转入", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E337.gif", false),
        swingLeft(36, "荡秋千", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E139.gif", true),
        swingRight(37, "荡秋千II", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E239.gif", true),
        boundsRotated(38, "弹入旋转", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E339.gif", true),
        rotatedInside(39, "旋转吸入", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E439.gif", true),
        rotatedInOut(40, "转入转出", "http://cdn.app.example/tempo/B64B1EBC-43DF-4144-91F4-CC20D829E539.gif", true),
        springBack(41, "回弹伸缩", "http://cdn.app.example/tempo/6F688775-DDFB-4327-BE7E-3D8A1EF5E177.GIF", true),
        scaleFade(42, "旋出渐隐", "http://cdn.app.example/tempo/6F688775-DDFB-4327-BE7E-3D8A1EF5E176.GIF", true),
        slippery(43, "滑滑梯", "http://cdn.app.example/tempo/726081b5-4e3c-4925-a7ce-7e5081368e08.GIF", true),
        slippery2(44, "滑滑梯II", "http://cdn.app.example/tempo/726081b5-4e3c-4925-a7ce-7e5081368e09.GIF", true),
        rotatedCircle(45, "转圈圈", "http://cdn.app.example/tempo/726081b5-4e3c-4925-a7ce-7e5081368e18.GIF", true);

        public String displayName;
        public String url; //动画地址
        public boolean reverse;
        public int typeId;
        /**
         * True only for constants built with the five-argument constructor and a true last
         * argument. getAnimationBean checks it to decide whether to probe for step files.
         */
        public boolean multiStep;
        /**
         * Allocated only by the five-argument constructor; the four-argument one leaves it null.
         * Because the four-argument constructor also forces multiStep to false, getAnimationBean
         * only touches this list when it exists.
         */
        public List<String> shaderPaths;  //多步骤shaders

        AnimationType(int typeId, String displayName, String url, boolean reverse) {
            this.typeId = typeId;
            this.displayName = displayName;
            this.url = url;
            this.multiStep = false;
            this.reverse = reverse;
        }

        AnimationType(int typeId, String displayName, String url, boolean reverse, boolean multiStep) {
            this.typeId = typeId;
            this.displayName = displayName;
            this.url = url;
            this.reverse = reverse;
            this.multiStep = multiStep;
            this.shaderPaths = new ArrayList<>();
        }
    }
}
