/*
 * Runs a shader file as a text-layout effect. loadEngine reads the shader source from folder and
 * fileName and builds the filter engine. layout then returns a RenderRequest whose mapper takes an
 * input texture id, sets up and draws the engine for that layout, and returns the engine's output
 * texture id. Subclasses hook in through prepare, frameSize and usesTiming.
 */
package app.transition;

import android.util.Size;

import filter.RemoteShaderFilter;

import app.file.FileUtil;

import util.ShaderSource;

public class EffectRenderer implements LayoutProvider {
    public String folder;
    public String fileName;
    protected RemoteShaderFilter engine;

    public EffectRenderer(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    public EffectRenderer() {
    }

    /**
     * Copies rows, gravity and progress from the layout into the engine and sizes the target
     * texture to the request size. It then runs the prepare hook and draws.
     */
    private int renderFrame(LayoutProvider.TextLayout layout, LayoutProvider.RenderRequest request, int texture) {
        engine.setTextWidth(layout.rows);
        engine.setTextHeight(layout.gravity);
        engine.setLoopDuration(layout.progress);
        engine.prepareTexture(request.size.getWidth(), request.size.getHeight());
        // Runs after the engine is sized and before the draw, so a subclass's settings take effect
        // in this frame.
        prepare(layout);
        if (usesTiming()) {
            engine.drawWithTime(texture, layout.width, layout.height);
        } else {
            // With timing off, the second argument is height minus width; for example width 1.5
            // and height 4 give 2.5.
            engine.drawWithTime(texture, layout.height - layout.width, layout.height);
        }
        return engine.getTextureId();
    }

    @Override
    public RenderRequest layout(TextLayout layout) {
        LayoutProvider.RenderRequest request = new LayoutProvider.RenderRequest(layout.lines, frameSize(layout));
        // The lambda holds both the layout and the request, so each later mapper call redraws with
        // their current field values.
        request.mapper = texture -> renderFrame(layout, request, texture);
        return request;
    }

    protected void prepare(LayoutProvider.TextLayout layout) {
    }

    protected Size frameSize(LayoutProvider.TextLayout layout) {
        return layout.size;
    }

    public void release() {
        engine.release();
    }

    /**
     * Must run before a mapper or release, which use engine without a null check.
     */
    public void loadEngine() {
        String shaderCode = FileUtil.joinPaths(folder, fileName);
        String content = ShaderSource.readSource(shaderCode);
        engine = new RemoteShaderFilter(shaderCode, content);
        engine.initVertexBuffer();
    }

    public void onSetup() {
    }

    /**
     * Unlike release, destroy also works when loadEngine never ran, and it frees only the engine's
     * texture.
     */
    public void destroy() {
        if (engine != null) {
            engine.releaseTexture();
        }
    }


    /**
     * A subclass that returns false switches the draw to the height-minus-width argument.
     */
    public boolean usesTiming() {
        return true;
    }
}
