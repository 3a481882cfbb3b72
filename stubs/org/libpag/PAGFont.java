// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
// A registered font is named after its file.
package org.libpag;

import java.io.File;

public class PAGFont {
    public String fontFamily = "";
    public String fontStyle = "";

    public PAGFont() {
    }

    public PAGFont(String fontFamily, String fontStyle) {
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
    }

    public static PAGFont RegisterFont(String fontPath) {
        if (fontPath == null || !new File(fontPath).exists()) {
            return new PAGFont();
        }
        String name = new File(fontPath).getName();
        int dot = name.lastIndexOf('.');
        return new PAGFont(dot > 0 ? name.substring(0, dot) : name, "Regular");
    }
}
