// Stand-in for the Cardboard toolkit's Eye (not served here): which eye is drawn and its view matrix.
package com.google.vrtoolkit.cardboard;

public final class Eye {

    static final int MONOCULAR = 0;
    static final int LEFT = 1;
    static final int RIGHT = 2;

    private final int type;
    private final float[] eyeView;

    Eye(int type, float[] eyeView) {
        this.type = type;
        this.eyeView = eyeView;
    }

    /** 0 monocular, 1 left, 2 right */
    public int getType() {
        return type;
    }

    /** A copy of the column-major 4x4 matrix, so callers may change it. */
    public float[] getEyeView() {
        return eyeView.clone();
    }
}
