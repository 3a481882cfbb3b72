// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
package org.libpag;

public class PAGScaleMode {
    public static final int None = 0;
    public static final int Stretch = 1;
    public static final int LetterBox = 2;
    public static final int Zoom = 3;
}
