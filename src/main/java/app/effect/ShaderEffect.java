package app.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.aldatro.video.ui.template.model.RemoteEffects;
import com.meicam.sdk.NvsCustomVideoFx;

import java.util.ArrayList;
import java.util.List;

import filter.GlFilter;

/**
 * One shader of a remote effect. Beside the frame it binds, in this order, the output of each
 * shader listed in the shader info's sources (through sourceResolver) and then each image of the
 * shader, as inputImageTexture2, inputImageTexture3 and so on. Its own output stays readable
 * through getOutputTextureId for the shaders that depend on it.
 */
public class ShaderEffect extends TextureFilter {

    public enum DependencyType {
        /**
         * No other shader reads this one's output.
         */
        NONE,
        /**
         * Another shader of the effect reads this one's output.
         */
        INCOMING
    }

    public interface SourceResolver {
        /**
         * The texture holding the output of the shader with this id, 0 when there is none.
         */
        int resolve(String sourceId);
    }

    public interface ImagesProvider {
        List<String> getImages();
    }

    private static final int FIRST_UNIT = 3;

    public SourceResolver sourceResolver;
    private final RemoteEffects.ShaderInfo shaderInfo;
    private final DependencyType dependencyType;
    private ImagesProvider imagesProvider;
    private final List<Integer> imageTextures = new ArrayList<>();
    private final List<Integer> samplerLocations = new ArrayList<>();

    public ShaderEffect(String fragmentSource, RemoteEffects.ShaderInfo shaderInfo, DependencyType dependencyType) {
        super(fragmentSource);
        this.shaderInfo = shaderInfo;
        this.dependencyType = dependencyType;
    }

    public void setImagesProvider(ImagesProvider imagesProvider) {
        this.imagesProvider = imagesProvider;
    }

    public RemoteEffects.ShaderInfo getShaderInfo() {
        return shaderInfo;
    }

    public int getOutputTextureId() {
        return getTextureId();
    }

    private List<String> sources() {
        return sourceResolver == null || shaderInfo.getSources() == null ? new ArrayList<>() : shaderInfo.getSources();
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        releaseImages();
        List<String> images = imagesProvider == null ? null : imagesProvider.getImages();
        if (images != null) {
            for (String path : images) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                imageTextures.add(GlFilter.loadTexture(bitmap));
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        samplerLocations.clear();
        int count = sources().size() + imageTextures.size();
        for (int i = 0; i < count; i++) {
            samplerLocations.add(GLES20.glGetUniformLocation(program, "inputImageTexture" + (i + 2)));
        }
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        List<Integer> textures = new ArrayList<>();
        for (String sourceId : sources()) {
            textures.add(sourceResolver.resolve(sourceId));
        }
        textures.addAll(imageTextures);
        for (int i = 0; i < textures.size() && i < samplerLocations.size(); i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FIRST_UNIT + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(textures.get(i), 0));
            GLES20.glUniform1i(samplerLocations.get(i), FIRST_UNIT + i);
        }
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        releaseImages();
    }

    private void releaseImages() {
        for (int texture : imageTextures) {
            GlFilter.deleteTexture(texture);
        }
        imageTextures.clear();
    }
}
