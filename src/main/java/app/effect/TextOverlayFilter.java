/*
 * Draws a text layer over each video frame by binding a text texture on unit 2 for the shader of
 * the base TextureFilter. Each onRender call picks one of two texture sources. If a PAG decorator
 * file was loaded, updatePagFrame drives a PAGPlayer into an offscreen texture. Otherwise
 * EditorCleaner.renderEffect rasterises the text into a bitmap, which is padded, flipped
 * vertically and uploaded to textTextureId. The chosen id, held in outputTextureId, is then passed
 * through the in, out and loop animator chains, each of which can swap in a new texture id, before
 * applyUniforms binds it and sets position, scale and rotation from keyframes and
 * currentTransform. onProgramLinked must run before applyUniforms, onInit and onPreloadResources
 * prepare the animators, and onCleanup frees textures, animators and the PAG player.
 */
package app.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.util.Size;

import com.aldatro.video.ui.edit.data.AnimCategoryType;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsCustomVideoFx;

import app.editor2.EditorCleaner;
import app.editor2.EffectParams;
import com.aldatro.video.base.JFTBaseApplication;
import app.transition.EffectRenderer;
import app.transition.LayoutProvider;
import app.transition.PagRenderer;
import app.file.FileUtil;
import log.Logger;
import util.ColorUtils;
import util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.libpag.PAGFile;
import org.libpag.PAGLayer;
import org.libpag.PAGPlayer;
import org.libpag.PAGScaleMode;
import org.libpag.PAGSurface;
import org.libpag.PAGTextLayer;

import static android.opengl.GLES20.*;

/**
 * The animator lists, the PAG objects and the size fields are all per instance, and entity is
 * shared with the caller, whose isValid flag this class both reads and sets.
 */
public class TextOverlayFilter extends TextureFilter {


    private int textTextureLocation;
    /**
     * -1 means no GL texture has been generated yet, which makes uploadTexture call glGenTextures
     * and makes onRender re-render the bitmap.
     */
    private int textTextureId = -1;
    private final VideoTextEntity entity;
    private final TemplateMediaAssetsComposition composition;

    /**
     * Uniform locations resolved in onProgramLinked; a name absent from the shader gives -1, and
     * glUniform calls on -1 are ignored by GL.
     */
    private int textWidthLocation, textHeightLocation, centerXLocation, centerYLocation, textScaleLocation;
    /**
     * Bitmap size before padding, handed on to the animation layouts.
     */
    private int sourceWidth, sourceHeight;
    /**
     * Size of the texture actually bound: the padded bitmap in the bitmap path, or the scaled PAG
     * render size in the PAG path.
     */
    private int textWidth, textHeight;
    private final List<EffectRenderer> inAnimators = new ArrayList<>();
    private final List<EffectRenderer> outAnimators = new ArrayList<>();
    private final List<EffectRenderer> loopAnimators = new ArrayList<>();
    /**
     * Holds the previous frame's animating state, so the frame after an animation ends is still
     * re-rendered and replaces the last animated bitmap.
     */
    private boolean wasAnimating;
    private int rotationLocation;
    private int rotationCenterOffsetXLocation;
    private int rotationCenterOffsetYLocation;
    /**
     * Set from params.listener on a bitmap re-render and cleared otherwise; when null,
     * applyUniforms uses scale 1, no offset and no extra rotation.
     */
    private LayoutProvider.RenderRequest currentTransform;
    /**
     * PAG render-target texture; -1 means none, and configurePlayerSurface recreates it whenever
     * the needed size changes.
     */
    private int surfaceTextureId = -1;
    /**
     * Texture id that applyUniforms binds; it starts as the bitmap or PAG texture each frame and
     * is then replaced by each animator mapper in turn.
     */
    private int outputTextureId = 0;
    private PAGFile pagFile;
    private PAGPlayer pagPlayer;

    /**
     * Collects animators per category in a fixed order: shader URIs first, then the PAG URI, then
     * the entity's built-in animator. List order is the order the mappers run in onRender. Engines
     * are not loaded here; onInit and onPreloadResources do that.
     */
    public TextOverlayFilter(TemplateMediaAssetsComposition composition, VideoTextEntity entity) {
        super(JFTBaseApplication.instance);
        this.textWidth = this.textHeight = this.sourceWidth = this.sourceHeight = 0;
        this.composition = composition;
        this.entity = entity;
        // With no animation block, all three lists stay empty and onRender draws the text without
        // the animator chains.
        if (entity.animation != null) {
            if (entity.animation.incomingShaderUris != null && !entity.animation.incomingShaderUris.isEmpty()) {
                for (String shader : entity.animation.incomingShaderUris) {
                    inAnimators.add(new app.transition.EffectRenderer(composition.editorDirectory, shader));
                }
            }
            if (entity.animation.outgoingShaderUris != null && !entity.animation.outgoingShaderUris.isEmpty()) {
                for (String shader : entity.animation.outgoingShaderUris) {
                    outAnimators.add(new app.transition.EffectRenderer(composition.editorDirectory, shader));
                }
            }
            if (entity.animation.loopShaderUris != null && !entity.animation.loopShaderUris.isEmpty()) {
                for (String shader : entity.animation.loopShaderUris) {
                    loopAnimators.add(new app.transition.EffectRenderer(composition.editorDirectory, shader));
                }
            }
            if (!StringUtils.isEmpty(entity.animation.incomingPagUri)) {
                inAnimators.add(new PagRenderer(composition.editorDirectory, entity.animation.incomingPagUri));
            }
            if (!StringUtils.isEmpty(entity.animation.outgoingPagUri)) {
                outAnimators.add(new PagRenderer(composition.editorDirectory, entity.animation.outgoingPagUri));
            }
            if (!StringUtils.isEmpty(entity.animation.loopPagUri)) {
                loopAnimators.add(new PagRenderer(composition.editorDirectory, entity.animation.loopPagUri));
            }
            // 内置动画
            LayoutProvider inAnimator = this.entity.createAnimator(AnimCategoryType.IN);
            // instanceof also skips a null result; the built-in renderer gets the editor directory
            // as its folder, like the URI-based ones get through their constructor.
            if (inAnimator instanceof app.transition.EffectRenderer) {
                ((app.transition.EffectRenderer) inAnimator).folder = composition.editorDirectory;
                inAnimators.add((app.transition.EffectRenderer) inAnimator);
            }
            LayoutProvider loopAnimator = this.entity.createAnimator(AnimCategoryType.LOOP);
            if (loopAnimator instanceof app.transition.EffectRenderer) {
                ((app.transition.EffectRenderer) loopAnimator).folder = composition.editorDirectory;
                loopAnimators.add((app.transition.EffectRenderer) loopAnimator);
            }
            LayoutProvider outAnimator = this.entity.createAnimator(AnimCategoryType.OUT);
            if (outAnimator instanceof app.transition.EffectRenderer) {
                ((app.transition.EffectRenderer) outAnimator).folder = composition.editorDirectory;
                outAnimators.add((app.transition.EffectRenderer) outAnimator);
            }
        }
        // pagFile stays null without a decorator pagUri, and onRender then takes the bitmap path.
        if (entity.textDecorator != null && !StringUtils.isEmpty(entity.textDecorator.pagUri)) {
            pagFile = PAGFile.Load(FileUtil.joinPaths(composition.editorDirectory, entity.textDecorator.pagUri));
        }
    }

    /**
     * Adds an empty border of frameSize on every side. For example, a 200x100 bitmap with a 20x10
     * frame becomes 240x120, with the original drawn at (20,10). The input is recycled, so callers
     * must use only the returned bitmap.
     */
    private Bitmap padBitmap(Bitmap bmp, Size frameSize) {
        var newBmp = Bitmap.createBitmap(bmp.getWidth() + frameSize.getWidth() * 2, bmp.getHeight() + frameSize.getHeight() * 2, bmp.getConfig());
        var canvas = new Canvas(newBmp);
        canvas.drawBitmap(bmp, frameSize.getWidth(), frameSize.getHeight(), null);
        bmp.recycle();
        return newBmp;
    }

    /**
     * Border size is the source size times animationEdgeScale. For example, 300x80 with w=0.1 and
     * h=0.5 gives a 30x40 border and a 360x160 result. The bitmap is then mirrored about its
     * centre on the requested axes. Every intermediate bitmap is recycled, and only the returned
     * one is valid.
     */
    private Bitmap padAndFlip(Bitmap source, boolean horizontal, boolean vertical) {
        var frameSize = new Size(0, 0);
        if (entity.animation != null && entity.animation.animationEdgeScale != null) {
            frameSize = new Size((int) (source.getWidth() * entity.animation.animationEdgeScale.w), (int) (source.getHeight() * entity.animation.animationEdgeScale.h));
        }
        if (frameSize.getWidth() > 0 || frameSize.getHeight() > 0) {
            source = padBitmap(source, frameSize);
        }
        var matrix = new Matrix();
        // Scale -1 about the centre point mirrors in place, so the result keeps the same width and
        // height.
        matrix.postScale(horizontal ? -1 : 1, vertical ? -1 : 1, source.getWidth() / 2.0f, source.getHeight() / 2.0f);
        var texture = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return texture;
    }

    /**
     * When non-null, createAnimParams returns this one object for every category instead of
     * building a fresh layout.
     */
    public LayoutProvider.TextLayout currentParams;

    /**
     * Builds the layout for one animator category. It expects entity.animation to be non-null,
     * which onRender checks before calling. Only LOOP is treated apart; IN and OUT share one
     * branch, and the phase is chosen by position, not by type.
     */
    private LayoutProvider.TextLayout createAnimParams(NvsCustomVideoFx.RenderContext context, AnimCategoryType type) {
        if (currentParams != null) {
            return currentParams;
        }
        // Effect times are in microseconds; this is the time since the effect started, in seconds.
        float position = (context.effectTime - context.effectStartTime) / 1000000.0f;
        var layout = new LayoutProvider.TextLayout(Collections.emptyList(), new Size(this.textWidth, this.textHeight), position, (float) this.entity.getTimeRange().getDuration());
        layout.rows = this.sourceWidth;
        layout.gravity = this.sourceHeight;
        layout.fontName = this.entity.animation.karaokeColor;

        if (type == AnimCategoryType.LOOP) {
            // Loop layouts get the loop duration as progress and never return null.
            layout.progress = (float) this.entity.animation.loopDuration;
        } else {
            layout.progress = 0f;
            final var timeRange = this.entity.getTimeRange();
            // Outside the clip's time range there is no in or out layout, and the caller skips the
            // renderer.
            if (position < 0 || position > timeRange.getDuration()) {
                return null;
            }
            // During the first animationDuration seconds, the layout is built for the in
            // animation.
            if (position < this.entity.animation.animationDuration) {
                layout.height = (float) this.entity.animation.animationDuration;
            } else {
                // Out window: its length is capped at what remains after the in animation. For
                // example, a 5 s clip with in 1 s and out 1.5 s gives min(4, 1.5) = 1.5. At 4.25 s
                // the offset is 1.5 - 0.75 = 0.75, so progress is 0.5. At 3 s the offset is -0.5,
                // and null is returned.
                var duration = timeRange.getDuration() - this.entity.animation.animationDuration;
                duration = Math.min(duration, this.entity.animation.outAnimationDuration);
                var offset = (float) (duration - (timeRange.getDuration() - position));
                var progress = offset / ((float) duration);
                if (progress < 0 || progress > 1) {
                    return null;
                }
                layout.width = offset;
                layout.height = ((float) duration);
            }
        }
        return layout;
    }

    /**
     * Reuses textureId when it is non-negative; otherwise it generates a new name. It returns 0 if
     * no name was obtained, or if image is null, in which case the texture is deleted, including a
     * reused one. The image is always recycled after upload, and the binding on the active unit is
     * reset to 0.
     */
    private int uploadTexture(Bitmap image, int textureId) {
        var textureIds = new int[1];
        if (textureId < 0) {
            glGenTextures(1, textureIds, 0);
        } else {
            textureIds[0] = textureId;
        }
        var id = textureIds[0];
        // GL never hands out name 0, so 0 here means glGenTextures failed.
        if (id == 0) {
            return 0; // Failed to create texture.
        } else {
            if (image == null) {// No image? Don't bother storing it in OpenGL.
                glDeleteTextures(1, textureIds, 0);
                return 0;
            } else {
                glBindTexture(GL_TEXTURE_2D, id);

                // Set filtering
                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);

                // Set wrapping mode
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

                // Allocates RGBA storage at the bitmap's size first; GLUtils.texImage2D then fills
                // it from the bitmap.
                glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, image.getWidth(), image.getHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
                GLUtils.texImage2D(GL_TEXTURE_2D, 0, image, 0);
                glGenerateMipmap(GL_TEXTURE_2D);

                // Recycle the bitmap, since its data has been loaded into OpenGL.
                image.recycle();

                // Unbind the texture
                glBindTexture(GL_TEXTURE_2D, 0);
            }
        }

        return textureIds[0];
    }

    /**
     * Runs only when a PAG file is loaded; the player is created on first use. The render size
     * scales the file's native size by the entity's font size divided by the PAG base font size.
     * For example, with a 72 px entity font and a 36 px base, a 400x200 file renders at 800x400.
     * The surface must be set before initPagTexts, because bounds are measured through the
     * player's composition.
     */
    private void updatePagFrame(NvsCustomVideoFx.RenderContext context) {
        if (pagFile == null) {
            return;
        }

        if (pagPlayer == null) {
            pagPlayer = new PAGPlayer();
        }

        final var inputWidth = context.inputVideoFrame.width;
        var defaultFontSize = inputWidth * VideoTextEntity.DEFAULT_FONT_SIZE_IN_PERCENT;

        final var originalSize = new Size(pagFile.width(), pagFile.height());
        // Base font size precedence: the decorator's pagBaseFontSize if positive, else the first
        // text layer's size, else a default from frame width; anything below 1 falls back to the
        // default.
        var pagFontSize = pagFile.numTexts() > 0 ? pagFile.getTextData(0).fontSize : defaultFontSize;
        if (entity.textDecorator.pagBaseFontSize > 0) {
            pagFontSize = entity.textDecorator.pagBaseFontSize;
        }
        if (pagFontSize < 1) {
            pagFontSize = defaultFontSize;
        }

        // The entity font size is evaluated at the current effect time, so a changing font size
        // also changes the surface size each frame.
        final var userScale = entity.getFontSize(context.effectTime, new Size(inputWidth, 0)) / pagFontSize;
        final var pagRenderSize = new Size((int) (originalSize.getWidth() * userScale), (int) (originalSize.getHeight() * userScale));

        final var repository = PagEglRenderer.getInstance();
        repository.initEgl();

        // 设置纹理
        configurePlayerSurface(pagPlayer, pagFile, pagRenderSize.getWidth(), pagRenderSize.getHeight());

        // 设置初始属性
        if (!entity.isValid) {
            // One-time text setup shared through the entity: isValid is set here so later frames
            // only refill texts.
            entity.isValid = true;
            initPagTexts(entity.textDecorator, pagFile);
        }

        // 上传属性
        fillPagTexts(entity.textDecorator, inputWidth);

        // 动画
        float progress = switch (this.entity.textDecorator.pagPlayMode) {
            // once plays at native speed from effect start; after the file's duration the clamp
            // below holds it near the end.
            case once ->
                    (float) (context.effectTime - context.effectStartTime) / (float) pagPlayer.duration();
            // stretch maps the whole clip duration onto the whole PAG timeline.
            case stretch ->
                    (float) ((context.effectTime - context.effectStartTime) / 1000000.0f / this.entity.getTimeRange().getDuration());
            // loop plays the part before pagLoopRange.x once, repeats the x..y segment, and plays
            // the part after y during the last seconds of the clip. For example, with a 4 s file,
            // x=0.25, y=0.75 and a 10 s clip: in=1, out=1, segment=2 s. At 0.5 s progress is
            // 0.125; at 4 s it is 0.25 + (3 % 2 / 2) * 0.5 = 0.5; at 9.5 s it is 1 - 0.5 * 0.25 =
            // 0.875.
            case loop -> {
                final var position = (context.effectTime - context.effectStartTime) / 1000000.0f;
                final var duration = (float) this.entity.getTimeRange().getDuration();
                final var totalDuration = (float) (pagPlayer.duration() / 1000000.0);

                final float in = totalDuration * this.entity.textDecorator.pagLoopRange.x;
                final float out = totalDuration * (1 - this.entity.textDecorator.pagLoopRange.y);

                if (in > 0 && position <= in) {
                    yield position / totalDuration;
                } else if (out > 0) {
                    final var timeToEnd = duration - position;
                    // In the final out seconds, progress runs from y at timeToEnd=out up to 1 at
                    // the clip end.
                    if (timeToEnd < out) {
                        var outProgress = timeToEnd / out;
                        outProgress = 1 - outProgress * (1 - this.entity.textDecorator.pagLoopRange.y);
                        yield outProgress;
                    } else {
                        final var r = (this.entity.textDecorator.pagLoopRange.y - this.entity.textDecorator.pagLoopRange.x) * totalDuration;
                        final var timeFromIn = position - in;
                        final var p = timeFromIn % r / r;
                        yield this.entity.textDecorator.pagLoopRange.x + p * (this.entity.textDecorator.pagLoopRange.y - this.entity.textDecorator.pagLoopRange.x);
                    }
                } else {
                    final var r = (this.entity.textDecorator.pagLoopRange.y - this.entity.textDecorator.pagLoopRange.x) * totalDuration;
                    final var timeFromIn = position - in;
                    final var p = timeFromIn % r / r;
                    yield this.entity.textDecorator.pagLoopRange.x + p * (this.entity.textDecorator.pagLoopRange.y - this.entity.textDecorator.pagLoopRange.x);
                }
            }
            // Any other play mode shows the first frame.
            default -> 0f;
        };
        // Keeps progress within [0, 0.999].
        progress = Math.max(0, Math.min(0.999f, progress));

        // 渲染
        this.pagPlayer.setProgress(progress);
        this.pagPlayer.setScaleMode(PAGScaleMode.Zoom);
        this.pagPlayer.flush();
        // The PAG surface texture replaces the bitmap texture that onRender assigned just before
        // this call.
        this.outputTextureId = surfaceTextureId;
        this.textWidth = pagRenderSize.getWidth();
        this.textHeight = pagRenderSize.getHeight();
    }

    /**
     * Runs every PAG frame. If no custom texts exist, it seeds one with the entity text on the
     * last text index. Then it rewrites every text layer. With pagReplaceAll, each layer gets the
     * first custom text and the entity's font. Otherwise each index uses its own custom string,
     * falling back to the first text, and the font named in its info, falling back to the default
     * font.
     */
    private void fillPagTexts(VideoTextEntity.TextDecorator decorator, int inputWidth) {
        if (decorator.pagCustomTexts == null || decorator.pagCustomTexts.size() == 0) {
            decorator.pagCustomTexts = new ArrayList<>();
            var text = new VideoTextEntity.PagTextInfo();
            text.text = this.entity.getText();
            text.index = this.pagFile.numTexts() - 1;
            decorator.pagCustomTexts.add(text);
        }
        var defaultFontPath = this.entity.getFontPath(this.composition.editorDirectory);
        var numTexts = this.pagFile.numTexts();
        var sourceText = decorator.pagCustomTexts.get(0);
        for (int j = 0; j < numTexts; ++j) {
            if (decorator.pagReplaceAll) {
                replacePagText(this.pagFile, sourceText.text, j, defaultFontPath, decorator, inputWidth);
            } else {
                var targetTextData = decorator.getPageTextInfoByIndex(j);
                var fontPath = targetTextData != null && StringUtils.isNotEmpty(targetTextData.fontName)
                        ? this.entity.getFontPath(this.composition.editorDirectory, targetTextData.fontName) : defaultFontPath;
                replacePagText(this.pagFile, decorator.getCustomStringByIndex(j, sourceText.text), j, fontPath, decorator, inputWidth);
            }
        }
    }

    /**
     * One-time seeding of custom texts from the file; it does nothing if custom texts already
     * exist. Progress is set to 1 so bounds are measured on the final frame. Template texts are
     * kept unless replaceAll is on or the file has a single text, in which case the entity text is
     * used. Bounds are stored as fractions of the file size; for example, left 100 in an 800-wide
     * file becomes 0.125.
     */
    private void initPagTexts(VideoTextEntity.TextDecorator decorator, PAGFile pagFile) {
        if (decorator == null) {
            return;
        }
        if (decorator.pagCustomTexts != null && !decorator.pagCustomTexts.isEmpty()) {
            return;
        }

        final var numTexts = pagFile.numTexts();
        final var assetsWidth = pagFile.width();
        final var assetsHeight = pagFile.height();
        this.pagPlayer.setProgress(1);

        decorator.pagCustomTexts = new ArrayList<>();
        for (int i = 0; i < numTexts; ++i) {
            var layers = pagFile.getLayersByEditableIndex(i, PAGLayer.LayerTypeText);
            if (layers.length > 0) {
                if (layers[0] instanceof PAGTextLayer) {
                    var pagTextLayer = (PAGTextLayer) layers[0];
                    var textInfo = decorator.getPageTextInfoByIndex(i);
                    if (textInfo == null) {
                        textInfo = new VideoTextEntity.PagTextInfo();
                        textInfo.text = pagFile.getTextData(i).text;
                        if (decorator.pagReplaceAll || numTexts == 1) {
                            textInfo.text = this.entity.getText();
                        }
                        textInfo.index = i;
                        decorator.pagCustomTexts.add(textInfo);
                    }
                    var r = this.pagPlayer.getBounds(pagTextLayer);
                    // Bounds with left past right are widened so that right becomes left * 1.1.
                    if (r.left > r.right) {
                        r.right = r.left * 1.1f;
                    }
                    textInfo.bounds = new RectF(r.left / assetsWidth, r.top / assetsHeight, r.right / assetsWidth, r.bottom / assetsHeight);
                }
            }

        }
    }

    /**
     * Font style, fill colour and stroke are applied only when the font at fontPath loads; text
     * and layer text are set regardless. The stroke width comes from the font size at time 0. For
     * example, an 80 px font with stroke width 2 gives 80 / 10 * 2 / 4 = 4.
     */
    private void replacePagText(PAGFile file, String text, int index, String fontPath, VideoTextEntity.TextDecorator decorator, int referenceViewSize) {
        var textData = file.getTextData(index);
        if (textData == null) {
            return;
        }
        textData.text = text;
        if (!StringUtils.isEmpty(fontPath)) {
            var font = PagEglRenderer.getInstance().loadFont(fontPath);
            if (font != null) {
                textData.fontStyle = font.fontStyle;
                textData.fontFamily = font.fontFamily;

                if (StringUtils.isNotEmpty(decorator.pagFillColor)) {
                    textData.fillColor = ColorUtils.parseColor(decorator.pagFillColor);
                }
                if (decorator.pagStroke != null) {
                    textData.applyStroke = true;
                    var fontSize = this.entity.getFontSize(0f, new Size(referenceViewSize, 0));
                    textData.strokeColor = ColorUtils.parseColor(decorator.pagStroke.color);
                    // 描边宽度按字号换算
                    textData.strokeWidth = fontSize / 10.0f * decorator.pagStroke.width / 4.0f;
                }
            }
        }
        var layers = file.getLayersByEditableIndex(index, PAGLayer.LayerTypeText);
        if (layers.length > 0) {
            if (layers[0] instanceof PAGTextLayer) {
                ((PAGTextLayer) layers[0]).setText(text);
            }
        }
        file.replaceText(index, textData);
    }

    /**
     * The keyframe is looked up at absolute effect time in seconds, unlike onRender, which uses
     * time since effect start.
     */
    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext context) {
        super.applyUniforms(context);
        // text texture on unit 0x84c2 (index 2)
        // bind texture
        glActiveTexture(0x84c2);
        glBindTexture(GL_TEXTURE_2D, outputTextureId);
        glUniform1i(textTextureLocation, 2);
        // text size
        glUniform1f(textWidthLocation, textWidth);
        glUniform1f(textHeightLocation, textHeight);
        // current time.
        long currentTime = context.effectTime;
        // getKeyframe
        var keyframe = entity.getPlayKeyframeInfo(((float) currentTime) / 1000000.0f);
        var center = keyframe.center;
        var rotation = keyframe.rotation;

        var scale = 1.0f;
        if (currentTransform != null) {
            scale = currentTransform.scale;
        }
        if (currentTransform != null) {
            // Y is inverted because the keyframe centre is measured from the top; pixel
            // translation is normalised by frame size. For example, center.y 0.3 with a 108 px
            // translation in a 1080 px frame gives 0.7 + 0.1 = 0.8.
            glUniform1f(centerYLocation, 1.0f - center.y + currentTransform.translation.y / context.inputVideoFrame.height);
            glUniform1f(centerXLocation, center.x + currentTransform.translation.x / context.inputVideoFrame.width);
            glUniform1f(textScaleLocation, scale);
            // The keyframe rotation is negated and the transform's rotation added; the anchor
            // offsets come only from the transform.
            glUniform1f(rotationLocation, -rotation + currentTransform.rotation);
            glUniform1f(rotationCenterOffsetXLocation, currentTransform.anchor.x);
            glUniform1f(rotationCenterOffsetYLocation, currentTransform.anchor.y);
        } else {
            glUniform1f(centerYLocation, 1.0f - center.y);
            glUniform1f(centerXLocation, center.x);
            glUniform1f(textScaleLocation, 1);
            glUniform1f(rotationLocation, -rotation);
            glUniform1f(rotationCenterOffsetXLocation, 0);
            glUniform1f(rotationCenterOffsetYLocation, 0);
        }
    }

    @Override
    public void onProgramLinked(int programId) {
        super.onProgramLinked(programId);
        // These uniform names must match the shader source; locations are cached for
        // applyUniforms.
        textTextureLocation = glGetUniformLocation(programId, "textTexture");
        textWidthLocation = glGetUniformLocation(programId, "textWidth");
        textHeightLocation = glGetUniformLocation(programId, "textHeight");
        centerXLocation = glGetUniformLocation(programId, "centerX");
        centerYLocation = glGetUniformLocation(programId, "centerY");
        textScaleLocation = glGetUniformLocation(programId, "textScale");
        rotationLocation = glGetUniformLocation(programId, "rotation");
        rotationCenterOffsetXLocation = glGetUniformLocation(programId, "rotationCenterOffsetX");
        rotationCenterOffsetYLocation = glGetUniformLocation(programId, "rotationCenterOffsetY");
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        if (textTextureId > 0) {
            int[] textureIds = {textTextureId};
            glDeleteTextures(1, textureIds, 0);
            textTextureId = 0;
        }
        for (app.transition.EffectRenderer animator : inAnimators) {
            animator.release();
        }
        for (app.transition.EffectRenderer animator : outAnimators) {
            animator.release();
        }
        for (app.transition.EffectRenderer animator : loopAnimators) {
            animator.release();
        }
        if (surfaceTextureId >= 0) {
            glDeleteTextures(1, new int[]{surfaceTextureId}, 0);
            surfaceTextureId = -1;
        }
        if (pagPlayer != null) {
            if (pagPlayer.getSurface() != null) {
                var surface = pagPlayer.getSurface();
                surface.release();
            }
            pagPlayer.release();
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        for (var renderer : inAnimators) {
            renderer.loadEngine();
        }
        for (var renderer : outAnimators) {
            renderer.loadEngine();
        }
        for (var renderer : loopAnimators) {
            renderer.loadEngine();
        }
    }

    @Override
    public void onPreloadResources() {
        super.onPreloadResources();
        for (var renderer : inAnimators) {
            renderer.onSetup();
        }
        for (var renderer : outAnimators) {
            renderer.onSetup();
        }
        for (var renderer : loopAnimators) {
            renderer.onSetup();
        }
    }

    @Override
    public void onRender(NvsCustomVideoFx.RenderContext context) {
        var progress = (context.effectTime - context.effectStartTime) / 1000000.0f;
        var animator = this.entity.createAnimator(progress);
        var isAnimating = animator != null;
        EffectParams.BitmapRequest params;
        // In the PAG path there is no transform or shared layout, so applyUniforms uses identity
        // values and createAnimParams builds fresh layouts.
        if (pagFile != null) {
            currentTransform = null;
            currentParams = null;
        } else if (textTextureId < 0 || !entity.isValid || isAnimating || wasAnimating || !this.entity.getKeyframes().isEmpty()) {
            this.wasAnimating = isAnimating;

            final var currentDuration = (context.effectTime - context.effectStartTime) / 1000000.0f;
            var videoSize = new Size(context.inputVideoFrame.width, context.inputVideoFrame.height);
            try {
                params = EditorCleaner.getInstance().renderEffect(this.entity, this.composition.editorDirectory, videoSize, currentDuration, context.effectTime / 1000000.0f);
            } catch (Exception e) {
                Logger.error(logTag, e);
                params = null;
            }
            // A failed or empty render returns before super.onRender and before the animator
            // chains for this frame.
            if (params == null) {
                return;
            }

            var bitmap = params.bitmap;
            currentTransform = params.listener;
            currentParams = params.errorListener;
            entity.isValid = true;

            if (bitmap != null) {
                this.sourceWidth = bitmap.getWidth();
                this.sourceHeight = bitmap.getHeight();
                // Flipped vertically before upload; textWidth and textHeight take the padded size.
                var texture = padAndFlip(bitmap, false, true);
                this.textWidth = texture.getWidth();
                this.textHeight = texture.getHeight();
                this.textTextureId = uploadTexture(texture, textTextureId);
            }
            // Adds the bitmap size, frame size and texture size to the layout that
            // createAnimParams will then reuse for every renderer.
            if (currentParams != null) {
                currentParams.rows = this.sourceWidth;
                currentParams.gravity = this.sourceHeight;
                currentParams.spacing = context.inputVideoFrame.width;
                currentParams.lineCount = context.inputVideoFrame.height;
                currentParams.size = new Size(this.textWidth, this.textHeight);
            }
        } else {
            currentTransform = null;
            currentParams = null;
        }
        this.outputTextureId = textTextureId;
        updatePagFrame(context);

        // With no animators, or no animation block, the text texture is drawn as it stands.
        if (inAnimators.isEmpty() && outAnimators.isEmpty() && loopAnimators.isEmpty()) {
            super.onRender(context);
            return  ;
        }
        if (this.entity.animation == null) {
            super.onRender(context);
            return;
        }

        // 入场动画
        for (var renderer : inAnimators) {
            // In renderers run only during the first animationDuration seconds; each mapper takes
            // the current texture id and returns the one the next renderer uses.
            final var layout = createAnimParams(context, AnimCategoryType.IN);
            if (progress > this.entity.animation.animationDuration || layout == null) {
                continue;
            }
            final var mapper = renderer.layout(layout).getMapper();
            if (mapper != null) {
                this.outputTextureId = mapper.map(this.outputTextureId);
            }
        }

        // 出场动画
        final var duration = this.entity.getTimeRange().getDuration();
        // Same window length as in createAnimParams. For example, a 5 s clip with in 1 s and out
        // 1.5 s starts its out animators after 3.5 s.
        final var outAnimDuration = Math.min(duration - this.entity.animation.animationDuration, this.entity.animation.outAnimationDuration);
        final var realTime = progress - (this.entity.getTimeRange().getDuration() - outAnimDuration);
        if (outAnimDuration > 0 && realTime > 0) {
            var layout = createAnimParams(context, AnimCategoryType.OUT);
            if (layout != null) {
                for (var renderer : outAnimators) {
                    var mapper = renderer.layout(layout).getMapper();
                    if (mapper != null) {
                        this.outputTextureId = mapper.map(this.outputTextureId);
                    }
                }
            }
        }

        // 循环动画
        for (var renderer : loopAnimators) {
            // Loop renderers run on every frame of the animated path.
            var layout = createAnimParams(context, AnimCategoryType.LOOP);
            if (layout == null) {
                continue;
            }
            var mapper = renderer.layout(layout).getMapper();
            if (mapper != null) {
                this.outputTextureId = mapper.map(this.outputTextureId);
            }
        }
        // After the draw, destroy is called on every renderer, including those skipped this frame;
        // this runs only on the animated path.
        super.onRender(context);
        for (var renderer : inAnimators) {
            renderer.destroy();
        }
        for (var renderer : outAnimators) {
            renderer.destroy();
        }
        for (var renderer : loopAnimators) {
            renderer.destroy();
        }
    }

    /**
     * Keeps the existing surface when its size already matches. Otherwise it deletes the old
     * texture, creates one of the new size, and rebinds the player to a new surface and the given
     * file. Because it is called each frame, font-size changes make it reallocate.
     */
    public void configurePlayerSurface(PAGPlayer pagPlayer, PAGFile pagFile, int width, int height) {
        if (this.surfaceTextureId > 0) {
            if (pagPlayer.getSurface() != null && pagPlayer.getSurface().width() == width && pagPlayer.getSurface().height() == height) {
                return;
            }
        }
        if (this.surfaceTextureId >= 0) {
            glDeleteTextures(1, new int[]{this.surfaceTextureId}, 0);
            this.surfaceTextureId = -1;
        }
        final var textureId = PagEglRenderer.getInstance().createTexture(width, height);
        this.surfaceTextureId = textureId;
        final var surface = PAGSurface.FromTexture(textureId, width, height, true);
        pagPlayer.setSurface(surface);
        pagPlayer.setComposition(pagFile);
    }
}
