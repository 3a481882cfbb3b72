package app.editor2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an unpacked text animation folder.
 */
public class PagParser {

    /**
     * The animation files (.pag) and their configs (.json) in the folder, sorted by name; empty
     * when the folder is missing or holds none.
     */
    public static List<String> parseFile(String folder) {
        List<String> configs = new ArrayList<>();
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files == null) {
            return configs;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isFile() && (name.endsWith(".pag") || name.endsWith(".json"))) {
                configs.add(file.getAbsolutePath());
            }
        }
        configs.sort(null);
        return configs;
    }
}
