// Stand-in for the Cardboard toolkit's Viewport (not served here): handed to the end-of-frame call;
// the code reads nothing from it.
package com.google.vrtoolkit.cardboard;

public final class Viewport {

    Viewport() {
    }
}
