// Stand-in for the Cardboard toolkit's HeadTransform (not served here): the stand-in has no head
// tracking, so the head never moves and the code reads nothing from it.
package com.google.vrtoolkit.cardboard;

public final class HeadTransform {

    HeadTransform() {
    }
}
