/*
 * Maps the integer upload state codes to constants, with -1 reserved for UNKNOWN.
 */
package com.syvolin.fly360.media;

/**
 * Human readable upload state enum.
 */
public enum UploadState {
    AWAITING_UPLOAD(0),
    COMPLETED(1),
    UPLOAD_FAILED(2),
    ENDCODING(3),
    ENCODING_FAILED(4),
    ENCODING_COMPLETE(5),
    STOPPED(6),
    UNKNOWN(-1);

    private int value;

    UploadState(int value) {
        this.value = value;
    }

    /**
     * Unmatched codes fall back to UNKNOWN. For example, 7 gives UNKNOWN, and so does -1 through
     * its own match.
     */
    public static UploadState fromValue(int value) {
        UploadState state = UNKNOWN;
        for (UploadState s: UploadState.values()) {
            if (s.value == value) {
                state = s;
                break;
            }
        }
        return state;
    }
}
