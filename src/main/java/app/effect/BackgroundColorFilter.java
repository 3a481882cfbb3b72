/*
 * Fills the transparent parts of a premultiplied frame with either a solid colour or a decoded
 * image file. The image is decoded and uploaded in onProgramLinked, and its pixel size is kept so
 * the shader can tile it. Each frame, applyUniforms picks image or colour mode depending on
 * whether a texture exists. onCleanup deletes the texture and resets the id, so a later link
 * decodes the file again.
 */
package app.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoFx;

import filter.GlFilter;

/**
 * Canvas background: a colour, or an image (stretched over the frame, or tiled at its own pixel
 * size when it is a pattern), shown wherever the frame is transparent.
 */
public class BackgroundColorFilter extends TextureFilter {
    /**
     * The background goes under the frame as base + bg * (1 - base.a), so alpha accumulates as
     * well as colour. In pattern mode each axis repeats frame size over image size times: a
     * 1080-wide frame over a 270-wide image gives uv.x * 4, which fract wraps into four tiles. The
     * vertical coordinate is flipped before the image is sampled.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D bgImgTexture;\n"
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n"
            + "uniform float bgWidth;\n"
            + "uniform float bgHeight;\n"
            + "uniform int useImage;\n"
            + "uniform int isPattenImage;\n"
            + "uniform vec4 bgColor;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 bg = bgColor;\n"
            + "    if (useImage == 1) {\n"
            + "        vec2 uv = vec2(textureCoordinate.x, 1.0 - textureCoordinate.y);\n"
            + "        if (isPattenImage == 1 && bgWidth > 0.0 && bgHeight > 0.0) {\n"
            + "            uv = fract(uv * vec2(inputWidth / bgWidth, inputHeight / bgHeight));\n"
            + "        }\n"
            + "        bg = texture2D(bgImgTexture, uv);\n"
            + "    }\n"
            + "    gl_FragColor = base + bg * (1.0 - base.a);\n"
            + "}\n";
    private final String imagePath;
    private final boolean pattern;
    private final float[] color;
    private int imageTexture = -1;
    private int imageWidth;
    private int imageHeight;
    private int bgTextureLocation;
    private int bgWidthLocation;
    private int bgHeightLocation;
    private int useImageLocation;
    private int patternLocation;
    private int colorLocation;

    public BackgroundColorFilter(String imagePath, boolean pattern) {
        super(FRAGMENT);
        this.imagePath = imagePath;
        this.pattern = pattern;
        // Opaque black is the background whenever the image cannot be decoded and no texture is
        // made.
        this.color = new float[]{0f, 0f, 0f, 1f};
    }

    public BackgroundColorFilter(float r, float g, float b, float a) {
        super(FRAGMENT);
        this.imagePath = null;
        this.pattern = false;
        // Premultiplied, as the frame is.
        this.color = new float[]{r * a, g * a, b * a, a};
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        bgTextureLocation = GLES20.glGetUniformLocation(program, "bgImgTexture");
        bgWidthLocation = GLES20.glGetUniformLocation(program, "bgWidth");
        bgHeightLocation = GLES20.glGetUniformLocation(program, "bgHeight");
        useImageLocation = GLES20.glGetUniformLocation(program, "useImage");
        patternLocation = GLES20.glGetUniformLocation(program, "isPattenImage");
        colorLocation = GLES20.glGetUniformLocation(program, "bgColor");
        // Decoding happens only when a path was given and no texture is held yet. A null bitmap
        // from BitmapFactory leaves imageTexture at -1, which keeps the filter in colour mode.
        if (imagePath != null && imageTexture < 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                imageTexture = GlFilter.loadTexture(bitmap);
                bitmap.recycle();
            }
        }
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // Image mode needs a texture id above 0, so an id of 0 also falls back to the colour.
        boolean useImage = imageTexture > 0;
        GLES20.glUniform1i(useImageLocation, useImage ? 1 : 0);
        GLES20.glUniform1i(patternLocation, pattern ? 1 : 0);
        GLES20.glUniform4f(colorLocation, color[0], color[1], color[2], color[3]);
        // Width and height are sent in both modes. They stay 0 when no image was loaded, and the
        // shader reads them only in image pattern mode.
        GLES20.glUniform1f(bgWidthLocation, imageWidth);
        GLES20.glUniform1f(bgHeightLocation, imageHeight);
        if (useImage) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
            GLES20.glUniform1i(bgTextureLocation, 3);
        }
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        GlFilter.deleteTexture(imageTexture);
        imageTexture = -1;
    }
}
