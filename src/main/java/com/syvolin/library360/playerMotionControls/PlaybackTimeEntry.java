package com.syvolin.library360.playerMotionControls;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/**
 * A class that represents an entry in the time line that defines
 * the playback speed for a 360Movie.
 */
public class PlaybackTimeEntry implements Parcelable, Comparable
{
    float startTime;
    float endTime;
    int speedCode;

    public static final Parcelable.Creator<PlaybackTimeEntry> CREATOR = new Parcelable.Creator<PlaybackTimeEntry>() {
        @Override
        public PlaybackTimeEntry createFromParcel(Parcel source) {
            return readEntry( source );
        }
        public PlaybackTimeEntry readEntry( Parcel source ) {
            return new PlaybackTimeEntry( source );
        }

        @Override
        public PlaybackTimeEntry[] newArray(int size) {
            return createArray( size );
        }

        public PlaybackTimeEntry[] createArray( int size ) {
            return new PlaybackTimeEntry[size];
        }
    };

    @Override
    public int compareTo( Object o )
    {
        // Throws ClassCastException when given anything other than a PlaybackTimeEntry.
        return compareStartTime((PlaybackTimeEntry)o);
    }

    public PlaybackTimeEntry(PlaybackTimeEntry other )
    {
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.speedCode = other.speedCode;
    }

    public PlaybackTimeEntry(float startTime, int speedCode )
    {
        this.startTime = startTime;
        this.speedCode = speedCode;
        // An end time of 0 is treated as unset by indexOfEndTime.
        this.endTime = 0.0f;
    }



    /**
     * Read order must match writeToParcel: endTime, then startTime, then speedCode.
     */
    private PlaybackTimeEntry(Parcel source) {
        endTime = source.readFloat();
        startTime = source.readFloat();
        speedCode = source.readInt();
    }

    /**
     * Gets the start time.
     */
    public float getStartTime()
    {
        return startTime;
    }

    /**
     * Sets the start time.
     */
    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    /**
     * Gets the end time.
     */
    public float getEndTime() {
        return endTime;
    }

    /**
     * Sets the end time.
     */
    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    /**
     * Gets the speed code.
     */
    public int getSpeedCode() {
        return speedCode;
    }

    /**
     * Sets the speed code.
     */
    public void setSpeedCode(int speedCode) {
        this.speedCode = speedCode;
    }

    /**
     * Convenience method for adding a speed control entry to an
     * existing list.
     */
    static public void addEntry(List<PlaybackTimeEntry> list, float startTimeSecs, int speedCode )
    {
        list.add(new PlaybackTimeEntry(startTimeSecs, speedCode));
        // Keeps the list ordered by start time, which the index lookups rely on. Collections.sort
        // is stable, so entries with equal start times keep their insertion order.
        Collections.sort(list);
    }

    /**
     * Statically gets the speed code found at the specified time (msecs).
     * @param playbackList - the list to search, sorted by startTime
     * @param timeMsecs - the time in milliseconds
     */
    static public int getSpeedCodeAt(List<PlaybackTimeEntry> playbackList, float timeMsecs )
    {
        int speedCode = 0;

        if ( playbackList != null )
        {
            // No matching entry, including a time before the first start, yields speed code 0.
            int idx = indexOfStartTime( playbackList, timeMsecs );
            if ( idx >= 0 ) {
                speedCode = playbackList.get(idx).getSpeedCode();
            }
        }

        return speedCode;
    }

    /**
     * Statically gets the speed code ending at the specified time (msecs).
     * @param playbackList - the list to search, sorted by startTime
     * @param timeMsecs - the time in milliseconds
     */
    static public int getSpeedCodeByEndTime( List<PlaybackTimeEntry> playbackList, float timeMsecs )
    {
        int speedCode = 0;

        if ( playbackList != null )
        {
            int idx = indexOfEndTime( playbackList, timeMsecs );
            if ( idx >= 0 ) {
                speedCode = playbackList.get(idx).getSpeedCode();
            }
        }

        return speedCode;
    }

    /**
     * Returns the index of the first entry within the given list whose
     * start time is at or before the given time and whose successor's
     * start time is at or after it, or -1.
     */
    static public int indexOfStartTime( List<PlaybackTimeEntry> list, float timeMsecs )
    {
        if ( list != null )
        {
            for ( int idx =0; idx < list.size(); idx++ )
            {
                float startTime = list.get(idx).getStartTime() * 1000.0f;
                // The last entry is open-ended, so any time after its start matches it.
                float endTime = Float.MAX_VALUE;
                if ( (idx+1) < list.size() ) {
                    endTime = list.get(idx+1).getStartTime() * 1000.0f;
                }

                // Both ends are inclusive and the first match wins. With starts at 0 s and 5 s, a
                // time of 5000 ms returns index 0. Start times are in seconds and are scaled by
                // 1000 to compare with the millisecond argument.
                if ( startTime <= timeMsecs  && timeMsecs <= endTime ) {
                    return idx;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the index of the first entry within the given list whose
     * end time is on or before the given time and whose successor's end
     * time (if set) is after it, or -1.
     */
    static public int indexOfEndTime( List<PlaybackTimeEntry> list, float timeMsecs )
    {
        if ( list != null )
        {
            for ( int idx =0; idx < list.size(); idx++ )
            {
                float startTime = list.get(idx).getEndTime() * 1000.0f;
                float endTime = (idx+1) < list.size() ? list.get(idx+1).getEndTime() * 1000.0f : 0.0f;
                // A successor end time of 0, the value set by the two-argument constructor, counts
                // as unset, so the range is left open-ended.
                if ( endTime == 0.0f ) {
                    endTime = Float.MAX_VALUE;
                }

                // The range is half-open, [this end, next end), unlike indexOfStartTime, which is
                // inclusive at both ends.
                if ( startTime <= timeMsecs  && timeMsecs < endTime ) {
                    return idx;
                }
            }
        }

        return -1;
    }


    /**
     * Compares a values startTime with this object.
     * @return negative, zero or positive as this startTime is less than, equal to or greater than the other's
     */
    public int compareStartTime(PlaybackTimeEntry other )
    {
        return Float.compare(getStartTime(), other.getStartTime());
    }

    /**
     * Gets the respective Index into the speedControl for this playback entry.
     */
    public int getSpeedIndex()
    {
        int idx = 4;    //normal speed
        // Maps codes -4..4 to indices 8..0 in reverse order. Any other code falls back to index 4,
        // the same as code 0.
        switch ( speedCode )
        {
            case -4: idx = 8; break;
            case -3: idx = 7; break;
            case -2: idx = 6; break;
            case -1: idx = 5; break;

            case 0:  idx = 4; break;

            case 1: idx = 3; break;
            case 2: idx = 2; break;
            case 3: idx = 1; break;
            case 4: idx = 0; break;
        }
        return idx;
    }

    public static int speedCodeFromIndex( int speedIndex )
    {
        int speedCode = 0;
        // Inverse of getSpeedIndex. An index outside 0..8 gives code 0.
        switch ( speedIndex )
        {
            case 8: speedCode = -4; break;
            case 7: speedCode = -3; break;
            case 6: speedCode = -2; break;
            case 5: speedCode = -1; break;

            case 4: speedCode = 0; break;

            case 3: speedCode = 1; break;
            case 2: speedCode = 2; break;
            case 1: speedCode = 3; break;
            case 0: speedCode = 4; break;
        }
        return speedCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: endTime, then startTime, then speedCode.
        dest.writeFloat( endTime );
        dest.writeFloat( startTime );
        dest.writeInt( speedCode );
    }
}
