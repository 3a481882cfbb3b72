package curve;

/**
 * A speed curve preset: name holds the curve's points as text, fileUrl the preset's own points,
 * filePath the preset's file.
 */
public class ItemInfo {
    public String name = "";
    public String fileUrl = "";
    public String filePath = "";

    public String getFilePath() {
        return filePath;
    }
}
