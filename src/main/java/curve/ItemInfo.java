package curve;

/**
 * One speed curve preset: name holds the curve in the engine's "(x,y)(lx,ly)(rx,ry)..." form
 * (replaced by the asset's own curve once edited), fileUrl the preset's original curve, and
 * filePath the preset's title.
 */
public class ItemInfo {
    public String name;
    public String fileUrl;
    public String filePath;

    public ItemInfo(String name, String fileUrl, String filePath) {
        this.name = name;
        this.fileUrl = fileUrl;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
