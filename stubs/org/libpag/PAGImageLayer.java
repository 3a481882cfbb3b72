// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
package org.libpag;

public class PAGImageLayer extends PAGLayer {
    private PAGImage image;

    PAGImageLayer(int width, int height, long duration) {
        super(LayerTypeImage, duration);
    }

    public static PAGImageLayer Make(int width, int height, long duration) {
        return new PAGImageLayer(width, height, duration);
    }

    public void setImage(PAGImage image) {
        this.image = image;
    }

    public void replaceImage(PAGImage image) {
        this.image = image;
    }

    public PAGImage getImage() {
        return image;
    }

    public long contentDuration() {
        return duration();
    }
}
