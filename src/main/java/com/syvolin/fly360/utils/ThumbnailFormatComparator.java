/*
 * Orders thumbnails by the numeric code of their recognized format, with unrecognized formats
 * sorted first. The raw Comparator casts both arguments to Thumbnail.
 */
package com.syvolin.fly360.utils;

import com.syvolin.fly360.media.FlyThumbnailFormat;
import com.syvolin.fly360.media.Thumbnail;

import java.util.Comparator;

public class ThumbnailFormatComparator implements Comparator
{
    @Override
    public int compare(Object t, Object t1) {
        return compareFormats((Thumbnail) t, (Thumbnail) t1);
    }

    /**
     * For example, codes 3 and 1 give 2, so the first sorts after the second. A known format
     * against an unknown one gives 1, and two unknown formats compare equal.
     */
    public int compareFormats( Thumbnail t, Thumbnail t1 )
    {
        FlyThumbnailFormat location1 = FlyThumbnailFormat.fromSuffix( t.getFormat() );
        FlyThumbnailFormat location2 = FlyThumbnailFormat.fromSuffix( t1.getFormat() );
        if( location1 != null && location2 != null )
        {
            return( location1.getCode() - location2.getCode() );
        }
        else if( location1 != null )
        {
            return( 1 );
        }
        else if( location2 != null )
        {
            return( -1 );
        }

        return( 0 );
    }
}
