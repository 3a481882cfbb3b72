/*
 * Holds one clip's animation settings: a type, its numeric code, a duration, a fullscreen flag and
 * a remote address. They convert to and from Gson JsonObjects. The JSON constructor reads the
 * integer "animation" once, stores it as animationValue and maps its decimal text to a
 * ClipAnimationInType through from(). toJson writes only the number, so a round trip rebuilds the
 * enum from it. isValid treats the settings as present when a type other than none is set or the
 * address is non-empty, and the enum maps each type to a fixed zip download address.
 */
package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import util2.StringUtils;

public class AssetAnimation extends JsonModel<AssetAnimation> {

    /**
     * animation : 0
     * duration : 0
     * animationValue : 0
     * animationFullscreen : true
     * remoteAnimationUrl :
     */

    private ClipAnimationInType animation = ClipAnimationInType.none;
    private double duration = 0.0;
    /**
     * Numeric code of the type; setAnimation does not update it and toJson writes only this field,
     * so code that changes the type must set the matching code too, e.g. fallInRightOut with 23.
     */
    private int animationValue = 0;
    /**
     * Defaults to true for the no-argument constructor but to false when the JSON constructor
     * finds no "animationFullscreen" key.
     */
    private boolean animationFullscreen = true;
    private String remoteAnimationUrl = "";

    public AssetAnimation() {}

    public AssetAnimation(JsonObject jsonObject) {
        super();
        // The assignment inside the call stores the code and passes it on: {"animation": 23} gives
        // animationValue 23 and from("23") gives fallInRightOut; a code of 0 gives none; a code
        // such as 99 keeps animationValue 99 but leaves animation null, which isValid then counts
        // as set because null is not none.
        this.animation = ClipAnimationInType.from(String.valueOf(this.animationValue = ModelUtils.getInt(jsonObject.get("animation"), 0)));
        this.duration = ModelUtils.getDouble(jsonObject.get("duration"), 0.0);
        this.animationFullscreen = ModelUtils.getBool(jsonObject.get("animationFullscreen"), false);
        this.remoteAnimationUrl = ModelUtils.getString(jsonObject.get("remoteAnimationUrl"), "");
        // The stored address is whatever ModelUtils.replaceWithCDN returns for the value read, not
        // the raw JSON text.
        this.remoteAnimationUrl = ModelUtils.replaceWithCDN(this.remoteAnimationUrl);
    }
    /**
     * Writes the code under both "animation" and "animationValue"; the JSON constructor reads only
     * "animation", and the enum itself is never written, so it is rebuilt from the number on the
     * next parse.
     */
    @Override
    public JsonElement toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("animation", animationValue);
        jsonObject.addProperty("animationValue", animationValue);
        jsonObject.addProperty("duration", duration);
        jsonObject.addProperty("animationFullscreen", animationFullscreen);
        jsonObject.addProperty("remoteAnimationUrl", remoteAnimationUrl);
        return jsonObject;
    }

    // Copies this object's values into the given one.
    @Override
    public void copyProperty(AssetAnimation source) {
        // A null target is ignored, and unlike AudioRecorderInfo and FreezeFrame no
        // super.copyProperty call runs first; afterwards both objects share the same enum constant
        // and String.
        if (source == null) return;

        source.animation = this.animation;
        source.duration = this.duration;
        source.animationValue = this.animationValue;
        source.animationFullscreen = this.animationFullscreen;
        source.remoteAnimationUrl = this.remoteAnimationUrl;
    }

    public int getAnimationValue() {
        return animationValue;
    }

    public boolean isAnimationFullscreen() {
        return animationFullscreen;
    }

    public double getDuration() {
        return duration;
    }

    /**
     * Can be null when the object was parsed from a code that matches no constant.
     */
    public ClipAnimationInType getAnimation() {
        return animation;
    }

    public String getRemoteAnimationUrl() {
        return remoteAnimationUrl;
    }

    public void setAnimation(ClipAnimationInType animation) {
        this.animation = animation;
    }

    public void setAnimationFullscreen(boolean animationFullscreen) {
        this.animationFullscreen = animationFullscreen;
    }

    public void setAnimationValue(int animationValue) {
        this.animationValue = animationValue;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setRemoteAnimationUrl(String remoteAnimationUrl) {
        this.remoteAnimationUrl = remoteAnimationUrl;
    }

    /**
     * With type none the result depends only on the address: empty gives false, non-empty gives
     * true; any other type, or null, gives true whatever the address.
     */
    public boolean isValid() {
        return this.animation != AssetAnimation.ClipAnimationInType.none || !StringUtils.isEmpty(this.remoteAnimationUrl);
    }
    /**
     * The codes are the decimal strings 0 through 45, each used by exactly one constant, so from()
     * finds at most one match; declaration order differs from code order and only affects the scan
     * order of values().
     */
    public enum ClipAnimationInType {
        none("0"),
        rotatedFall("4"),
        fallRotated("5"),
        rotatedScale("6"),
        scaleRotated("7"),
        shakeZoom("22"),
        fallInRightOut("23"),
        fallInLeftOut("24"),
        rightInFallOut("25"),
        leftInFallOut("26"),
        swingLeft("36"),
        swingRight("37"),
        boundsRotated("38"),
        rotatedInside("39"),
        rotatedInOut("40"),
        springBack("41"),
        scaleFade("42"),
        slippery("43"),
        slippery2("44"),
        rotatedCircle("45"),


        zoom("1"),
        quake("10"),
        leftCamera("11"),
        rightCamera("18"),
        rotatedUp("30"),
        rotatedUp2("31"),
        rockDown("32"),
        rockUp("33"),
        rollingLeft("34"),
        rollingRight("35"),


        shakeDown("12"),
        shakeRight("13"),
        shakeLeft("29"),
        toRightBottom("14"),
        toRightTop("15"),
        toLeftBottom("16"),
        toLeftTop("17"),
        zoomSmall("2"),
        zoomLarge("3"),
        blindWindow("21"),
        waggle("8"),
        swing("19"),
        clock("20"),
        swirl("9"),
        xScale("27"),
        rotatedWaggle("28");

        /**
         * Kept as text, so lookups are exact string comparisons against String.valueOf of the
         * parsed integer.
         */
        public final String value;

        ClipAnimationInType(String value) {
            this.value = value;
        }

        /**
         * Linear scan over all 46 constants; returns null, not none, for a null argument or any
         * text outside the known codes, so callers must handle a null result.
         */
        static ClipAnimationInType from(String value) {
            for (ClipAnimationInType type : ClipAnimationInType.values()) {
                if (type.value.equals(value)) return type;
            }
            return null;
        }

        /**
         * Returns "" for none and a fixed zip address for each other constant; these addresses are
         * not passed through replaceWithCDN, unlike the one the JSON constructor stores.
         */
        public String getRemoteUrl() {
            switch (this) {
                case none:
                    return "";
                case blindWindow:
                    return "http://file.cdn.example/original/1626144880424_9e1d1358.zip";
                case clock:
                    return "http://file.cdn.example/original/1626144470079_9ab9b228.zip";
                case quake:
                    return "http://file.cdn.example/original/1626140334359_90407b86.zip";
                case leftCamera:
                    return "http://file.cdn.example/original/1626142024320_d1f4247f.zip";
                case rightCamera:
                    return "http://file.cdn.example/original/1626142263978_88dee82f.zip";
                case shakeDown:
                    return "http://file.cdn.example/original/1626142834412_aa4f3b6e.zip";
                case shakeRight:
                    return "http://file.cdn.example/original/1626143035545_6790fe67.zip";
                case shakeLeft:
                    return "http://file.cdn.example/original/1626143247830_f50bdfee.zip";
                case toRightBottom:
                    return "http://file.cdn.example/original/1626143460751_942e3fd8.zip";
                case toRightTop:
                    return "http://file.cdn.example/original/1626143607107_b3c54556.zip";
                case toLeftBottom:
                    return "http://file.cdn.example/original/1626143856832_191bcb15.zip";
                case toLeftTop:
                    return "http://file.cdn.example/original/1626143907843_b310f667.zip";
                case zoomSmall:
                    return "http://file.cdn.example/original/1626101588923_53a40992.zip";
                case zoomLarge:
                    return "http://file.cdn.example/original/1626102206305_57b5f901.zip";
                case zoom:
                    return "http://file.cdn.example/original/1626104947539_f9b02cca.zip";
                case rotatedFall:
                    return "http://file.cdn.example/original/1626102607819_10cf8a3f.zip";
                case fallRotated:
                    return "http://file.cdn.example/original/1626102867321_a9f21fb3.zip";
                case rotatedScale:
                    return "http://file.cdn.example/original/1626103210663_a1ddc673.zip";
                case scaleRotated:
                    return "http://file.cdn.example/original/1626103482693_5931d061.zip";
                case waggle:
                    return "http://file.cdn.example/original/1626167190248_720e6ba8.zip";
                case swirl:
                    return "http://file.cdn.example/original/1626167601038_ebbe6190.zip";

                case swing:
                    return "http://file.cdn.example/original/1626144225918_3d4f66b3.zip";
                case shakeZoom:
                    return "http://file.cdn.example/original/1626146834149_bad83379.zip";

                case fallInRightOut:
                    return "http://file.cdn.example/original/1626148712645_9a9f24eb.zip";
                case fallInLeftOut:
                    return "http://file.cdn.example/original/1626157870924_7bde2fb2.zip";
                case rightInFallOut:
                    return "http://file.cdn.example/original/1626158278394_7f1c4c71.zip";
                case leftInFallOut:
                    return "http://file.cdn.example/original/1626158418869_7b49a612.zip";

                case scaleFade:
                    return "http://file.cdn.example/original/1626166268003_571436e6.zip";
                case slippery:
                    return "http://file.cdn.example/original/1626166491903_3e64361f.zip";
                case slippery2:
                    return "http://file.cdn.example/original/1626166588708_9ed7377a.zip";
                case rotatedCircle:
                    return "http://file.cdn.example/original/1626166745133_03a6a59e.zip";
                case springBack:
                    return "http://file.cdn.example/original/1626166004958_bbdd0d40.zip";
                case rotatedInOut:
                    return "http://file.cdn.example/original/1626165225200_6fbb9424.zip";
                case rotatedInside:
                    return "http://file.cdn.example/original/1626165001755_2b957faf.zip";
                case boundsRotated:
                    return "http://file.cdn.example/original/1626164733917_e7938b6b.zip";
                case swingLeft:
                    return "http://file.cdn.example/original/1626164316133_e1a0a017.zip";
                case swingRight:
                    return "http://file.cdn.example/original/1626164491929_cb95b5cd.zip";

                case rollingLeft:
                    return "http://file.cdn.example/original/1626163981623_1c98c54c.zip";
                case rollingRight:
                    return "http://file.cdn.example/original/1626163829292_45964325.zip";
                case rockUp:
                    return "http://file.cdn.example/original/1626163596962_2868f65e.zip";
                case rockDown:
                    return "http://file.cdn.example/original/1626163538444_61bb3d65.zip";
                case rotatedUp2:
                    return "http://file.cdn.example/original/1626163214581_ab6b7c07.zip";
                case rotatedUp:
                    return "http://file.cdn.example/original/1626163033985_a0327eb0.zip";
                case rotatedWaggle:
                    return "http://file.cdn.example/original/1626162804693_4aa276ec.zip";
                case xScale:
                    return "http://file.cdn.example/original/1626160338593_285ee1f6.zip";
                // Unreachable for the 46 current constants, which all have a case; a constant
                // added without its own case falls here and gets the same empty string as none.
                default:
                    return "";
            }
        }
    }

}
