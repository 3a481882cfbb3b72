// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
package org.libpag;

public class PAGTimeStretchMode {
    public static final int None = 0;
    public static final int Scale = 1;
    public static final int Repeat = 2;
    public static final int RepeatInverted = 3;
}
