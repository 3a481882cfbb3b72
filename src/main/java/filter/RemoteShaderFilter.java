package filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a text-animation shader over a text texture. Besides the common uniforms it sets time and
 * duration (seconds), loopProgress (time within the loop length, 0..1), textWidth and textHeight,
 * and binds its images: the first as the sampler "shader", the next ones as "shader1", "shader2"...
 */
public class RemoteShaderFilter extends GlFilter {
    private final List<String> imagePaths;
    private final List<Integer> imageTextures = new ArrayList<>();
    private final List<Integer> imageLocations = new ArrayList<>();
    private int timeLocation;
    private int durationLocation;
    private int loopProgressLocation;
    private int textWidthLocation;
    private int textHeightLocation;
    private float time;
    private float duration;
    private float loopDuration;
    private int textWidth;
    private int textHeight;

    public RemoteShaderFilter(List<String> imagePaths, String fragmentSource) {
        super(fragmentSource);
        this.imagePaths = imagePaths == null ? new ArrayList<>() : imagePaths;
    }

    /**
     * A shader loaded from shaderPath, whose source is fragmentSource; it uses no images.
     */
    public RemoteShaderFilter(String shaderPath, String fragmentSource) {
        this(new ArrayList<>(), fragmentSource);
    }

    public void setLoopDuration(float loopDuration) {
        this.loopDuration = loopDuration;
    }

    public void setTextWidth(int textWidth) {
        this.textWidth = textWidth;
    }

    public void setTextHeight(int textHeight) {
        this.textHeight = textHeight;
    }

    /**
     * Draws texture into this filter's output texture (sized by prepareTexture) at the given time.
     */
    public void drawWithTime(int texture, float time, float duration) {
        this.time = time;
        this.duration = duration;
        draw(texture, getTextureId(), getOutputSize(), getOutputSize());
    }

    @Override
    public void initLocations(int program) {
        timeLocation = GLES20.glGetUniformLocation(program, "time");
        durationLocation = GLES20.glGetUniformLocation(program, "duration");
        loopProgressLocation = GLES20.glGetUniformLocation(program, "loopProgress");
        textWidthLocation = GLES20.glGetUniformLocation(program, "textWidth");
        textHeightLocation = GLES20.glGetUniformLocation(program, "textHeight");
        imageLocations.clear();
        for (int i = 0; i < imagePaths.size(); i++) {
            imageLocations.add(GLES20.glGetUniformLocation(program, i == 0 ? "shader" : "shader" + i));
            if (imageTextures.size() <= i) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePaths.get(i));
                imageTextures.add(loadTexture(bitmap));
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    @Override
    public void bindExtraTextures(Size size) {
        GLES20.glUniform1f(timeLocation, time);
        GLES20.glUniform1f(durationLocation, duration);
        GLES20.glUniform1f(loopProgressLocation, loopDuration > 0 ? (time % loopDuration) / loopDuration : 0f);
        GLES20.glUniform1f(textWidthLocation, textWidth);
        GLES20.glUniform1f(textHeightLocation, textHeight);
        // Units 1 and up; unit 0 holds the text texture.
        for (int i = 0; i < imageLocations.size() && i < imageTextures.size(); i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTextures.get(i));
            GLES20.glUniform1i(imageLocations.get(i), 1 + i);
        }
    }

    @Override
    public void release() {
        super.release();
        for (int texture : imageTextures) {
            deleteTexture(texture);
        }
        imageTextures.clear();
    }
}
