/*
 * Maps thumbnail name suffixes to integer codes. The codes do not follow declaration order.
 */
package com.syvolin.fly360.media;

/**
 * FlyThumbnailFormat enum and convenience methods.
 */
public enum FlyThumbnailFormat {
    THUMB_SMALL("th300158",3),
    THUMB_MEDIUM("th600315",1),
    THUMB_LARGE("th1200630",2),
    DEFAULT_MEDIUM("default_600315",4),
    DEFAULT_LARGE("default_990470",5);
	
    private final String suffix;
    private final int code;

    FlyThumbnailFormat(String suffix, int code) {
        this.suffix = suffix;
        this.code = code;
    }

    public String getSuffix() {
        return suffix;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search with exact, case-sensitive equals. It returns null when nothing matches,
     * including a null suffix.
     */
    public static FlyThumbnailFormat fromSuffix(String suffix) {
        for (FlyThumbnailFormat format : FlyThumbnailFormat.values()) {
            if(format.getSuffix().equals(suffix)) {
                return format;
            }
        }
        return null;
    }
}
