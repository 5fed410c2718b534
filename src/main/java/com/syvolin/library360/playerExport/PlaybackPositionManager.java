/*
 * Keeps a sorted list of view entries for each integer segment id and answers lookups with either
 * a stored entry or one blended between its neighbours. Each entry holds a pan, tilt and field of
 * view keyed by a rounded position. Callers add entries, or per-segment defaults, through
 * addEntry. closeSegment then trims a segment to its start and end, which come from a flat list of
 * value pairs scaled by 1000, and getEntry reads values back. mergeSegments folds every segment
 * into one segment with id 0 on a single concatenated timeline and pads it with border entries.
 * The public mutators and getEntry are synchronized on the manager.
 */
package com.syvolin.library360.playerExport;

import android.util.Log;

import com.syvolin.library360.utils.GeometryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackPositionManager implements Serializable
{

    private static final long serialVersionUID = 7526471155622776149L;
    private static String TAG = PlaybackPositionManager.class.getSimpleName();
    /**
     * Segments are kept in insertion order and found by a linear scan in indexOfSegment; addEntry
     * creates a segment for an id only when none exists yet.
     */
    private List<SegmentEntries> segments = new ArrayList<>();

    /**
     * One view sample. Ordering compares positions only, so two entries at the same position count
     * as equal for binary search whatever their angles are.
     */
    public class Entry implements Serializable, Comparable<Entry>
    {
        private static final long serialVersionUID = 7526471155622776150L;

        private float position;
        private float pan;
        private float tilt;
        private float fov;
        /**
         * Set on entries that mergeSegments pins to a segment start. interpolateEntry returns such
         * an entry unchanged when it is the nearer neighbour, instead of blending toward it.
         */
        private boolean exact=false;

        public int compareTo(Entry o)
        {
            return compareEntry(o);
        }

        Entry(float position, float fov, float pan, float tilt)
        {
            this.position = position;
            this.fov = fov;
            this.pan = pan;
            this.tilt = tilt;
        }
        public float getPosition()
        {
            return position;
        }
        void setPosition(float position)
        {
            this.position = position;
        }

        public float getFov()
        {
            return fov;
        }
        void setFov(float fov)
        {
            this.fov = fov;
        }

        public float getPan()
        {
            return pan;
        }
        void setPan(float pan)
        {
            this.pan = pan;
        }

        public float getTilt()
        {
            return tilt;
        }
        void setTilt(float tilt)
        {
            this.tilt = tilt;
        }
        boolean isExact() {return exact;}
        void setExact(boolean exact) {this.exact=exact;}

        /**
         * The difference is cast to int, so positions less than 1 apart compare as equal. For
         * example, 10.6 against 10 gives (int) 0.6 = 0, so they count as equal.
         */
        public int compareEntry(Entry another)
        {
            // may loose precision
            return (int) (this.getPosition() - another.getPosition());
        }

        public String toString()
        {
            return "pos:" + position+ " pan:" + pan + " tilt:" + tilt+ " fov:" + fov;
        }
    }

    /**
     * The sorted entries of one segment, plus the values closeSegment uses when the segment has no
     * entries.
     */
    private class SegmentEntries implements Serializable
    {
        private static final long serialVersionUID = 7526471155622776151L;

        private int segmentId = -1;

        private List<Entry> entries = new ArrayList<>();

        /**
         * These are written by the manager's addEntry when it gets a negative position, and stay 0
         * until then.
         */
        private float defaultPan;
        private float defaultFov;
        private float defaultTilt;

        SegmentEntries(int segmentId)
        {
            if (this.segmentId >= 0)
                throw new RuntimeException("SegmentId: " + segmentId + " already in use!?");
            this.segmentId = segmentId;
        }

        int getSegmentId()
        {
            return segmentId;
        }

        public List<Entry> getEntries()
        {
            return entries;
        }

        void putFixedEntry(float fposition,float fov,float pan,float tilt,boolean first)
        {
            // For non-negative input this rounds half up to a whole position; for example, 1999.6
            // becomes 2000.
            int position = (int) (fposition+0.5f);

            Entry entry = new Entry(position,fov, pan, tilt);

            // The pin at a segment start passes true and the pin at its end passes false.
            entry.setExact(first);

            int idx = Collections.binarySearch(entries, entry);

            // Unlike addEntry, a hit replaces the existing entry at that position, so the pinned
            // border values win over any stored entry there.
            if (idx < 0) {
                idx = -idx -1;
                entries.add(idx, entry);
            }
            else {
                entries.remove(idx);
                entries.add(idx, entry);
            }
        }
        /**
         * Returns the index of the new entry. If an entry already compares equal, its index is
         * returned instead, and it keeps its values while the new ones are dropped.
         */
        int addEntry(float fposition, float fov, float pan, float tilt)
        {
            int position = (int) (fposition+0.5f);

            Entry entry = new Entry(position,fov, pan, tilt);

            int idx = Collections.binarySearch(entries, entry);

            if (idx < 0) {
                idx = -idx -1;
                entries.add(idx, entry);
            }
            else {
               Log.d(TAG, "Ignoring entry at position:" + position);
            }

            return idx;
        }

        /**
         * An empty segment is first filled with the default values at both bounds. Then entries
         * outside start..end are dropped, and both bounds count as inside.
         */
        void closeSegment(float start, float end)
        {
            Log.i(TAG, "closeSegment() start:"+start+" end:"+end);

            // If no entries are available, add default entries at the segment bounds
            if( entries.size() == 0 )
            {
                addEntry(start,defaultFov,defaultPan,defaultTilt);
                addEntry(end  ,defaultFov,defaultPan,defaultTilt);
            }

            int deletedCount = 0;

            // The index advances only when nothing was removed, because remove shifts the next
            // entry into the current slot.
            for (int idx = 0; idx < entries.size();)
            {
                if( entries.get(idx).getPosition() < start ||
                     entries.get(idx).getPosition() > end )
                {
                    entries.remove(idx);
                    deletedCount++;
                }
                else
                {
                    idx ++;
                }
            }

            if( deletedCount > 0 )
            {
                Log.i(TAG, "Deleted " + deletedCount + " positions outside of segment bounds positions left:" + entries.size());
            }
        }

        /**
         * An exact match means any entry within less than 1 under compareEntry, and that stored
         * entry is returned. Past either end, only positions within tolerance get the end entry;
         * otherwise the result is null. A blended result reuses searchEntry, which is built here,
         * so stored entries are never changed.
         */
        Entry interpolateEntry(float fposition,float tolerance)
        {
            Entry ret = null;

            Entry searchEntry = new Entry(fposition,0.0f,0.0f,0.0f);

            int idx = Collections.binarySearch(entries,searchEntry);

            if( idx >= 0 )
            {
                // exact match, we do not need to interpolate...
                ret = entries.get(idx);
            }
            else
            {
                // Not an exact match, we have to interpolate.

                if( idx < 0 )
                    idx = -idx - 2;

                // -idx - 2 gives the entry just below the insertion point, and -1 means the
                // position lies before the first entry. Example: with entries at 0 and 1000,
                // position 400 makes binarySearch return -2, so idx becomes 0. An empty list also
                // ends up here and yields null.
                if( idx == -1 )
                {
                    if (!entries.isEmpty() && fposition >= entries.get(0).getPosition()-tolerance)
                       ret = entries.get(0);

                    // below lowest position
                    return ret;
                }

                Entry first,second;
                boolean interpolate = false;

                first = entries.get(idx);

                // Above the last entry, only positions less than tolerance past it match.
                if( (idx+1) >= entries.size() )
                {
                    // we have no second entry, so return the first if within tolerance
                    if( fposition < first.getPosition()+tolerance )
                    {
                        ret = first;
                    }
                    // Position is above highest position
                    return ret;
                }

                second = entries.get(idx+1);

                // The nearer neighbour is chosen, and a tie goes to the second. If the chosen one
                // is exact it is returned unchanged; otherwise values are blended between both,
                // provided its distance is below Float.MAX_VALUE / 2.
                if( fposition - first.getPosition() < second.getPosition() - fposition )
                {
                    if( fposition - first.getPosition() < Float.MAX_VALUE / 2)
                    {
                        if( first.isExact() )
                            return first;
                        interpolate = true;
                    }
                }
                else if( second.getPosition() - fposition < Float.MAX_VALUE / 2 )
                {
                    if( second.isExact() )
                        return second;
                    interpolate = true;
                }

                if( interpolate )
                {
                    // ratio is the fraction of the way from first to second. Example: with first
                    // at 1000, second at 2000 and position 1250, ratio is 0.25. Pan and tilt use
                    // interpolateBearing, while fov uses lerp.
                    double position = second.getPosition() - first.getPosition();
                    double ratio = (fposition - first.getPosition()) / position;

                    ret = searchEntry;

                    ret.setPosition(fposition);
                    ret.setPan((float)GeometryUtils.interpolateBearing(ratio, first.getPan(), second.getPan()));
                    ret.setTilt((float)GeometryUtils.interpolateBearing(ratio, first.getTilt(), second.getTilt()));
                    ret.setFov((float)GeometryUtils.lerp(ratio, first.getFov(),second.getFov()));
                }
            }
            return ret;
        }
    }

    /**
     * Returns the list index of the first segment with that id, or -1 if there is none.
     */
    private int indexOfSegment(int segmentId)
    {
        int i;
        for ( i = 0; i < segments.size(); i ++)
        {
            if( segments.get(i).getSegmentId() == segmentId)
                break;
        }
        if( i >= segments.size() )
            i = -1;
        return i;
    }

    /**
     * Creates the segment on first use. A negative position stores the defaults used by
     * closeSegment instead of an entry, and returns -1. Otherwise the entry's index is returned.
     */
    public synchronized int addEntry(int segmentId,float fposition,float fov,float pan,float tilt)
    {
        int idx = 0;

        int segIdx = indexOfSegment(segmentId);

        SegmentEntries current=null;

        // Creating a segment on a miss means a defaults-only call also registers the segment, so
        // closeSegment can later find it and fill it with those defaults.
        if( segIdx < 0 )
        {
            current = new SegmentEntries(segmentId);
            segments.add(current);
        }
        else
            current = segments.get(segIdx);

        if (fposition < 0)
        {
            Log.d(TAG, "Setting default matrices for segmentId:" + segmentId);
            current.defaultPan = pan;
            current.defaultFov = fov;
            current.defaultTilt = tilt;
            idx = -1;// we ignore this position...
        }
        else
        {
            idx = current.addEntry(fposition,fov,pan,tilt);
        }

        return idx;
    }

    /**
     * Unknown ids are only logged.
     */
    public synchronized void deleteSegment(int segmentId)
    {
        Log.d(TAG, "Deleting all entries for segmentId:" + segmentId);

        int segIdx = indexOfSegment(segmentId);

        if( segIdx < 0 )
        {
            Log.d(TAG, "Nothing to do!");
            return;
        }
        Log.d(TAG, "Deleted number of entries:" + segments.get(segIdx).getEntries().size());
        segments.get(segIdx).getEntries().clear();
        segments.remove(segIdx);
    }

    public synchronized void clearSegments()
    {
        Log.d(TAG, "clearSegments()");

        for( int i = 0; i < segments.size(); i ++)
            segments.get(i).getEntries().clear();

        segments.clear();
    }

    public boolean hasSegments()
    {
        return segments.size() > 0;
    }

    /**
     * Segment n takes items 2n and 2n+1 of segmentTimes, each scaled by 1000. Example: id 1 with
     * [0, 4, 6, 9] trims the segment to 6000..9000. An id with no pair is deleted. An id that has
     * a pair but no stored segment is left alone.
     */
    public synchronized void closeSegment(int segmentId,List<Float> segmentTimes)
    {
        Log.d(TAG, "closingSegment(): segmentId:"+segmentId);

        int segIdx = indexOfSegment(segmentId);

        // The pair exists only if index 2n+1 is in range; for example, id 1 needs at least 4
        // items.
        if( segmentId*2+1 < segmentTimes.size() )
        {
            float start = segmentTimes.get(2 * segmentId) * 1000.0f;
            float end = segmentTimes.get(2 * segmentId + 1) * 1000.0f;

            Log.i(TAG, "Segment start:"+start+" end:"+end);

            if( segIdx >= 0 )
                segments.get(segIdx).closeSegment(start, end);
        }
        else
        {
            Log.e(TAG, "Invalid segment with id:"+segmentId);
            deleteSegment(segmentId);
        }
    }

    /**
     * Returns null for an unknown id. Otherwise the result of interpolateEntry is passed on, which
     * can be a stored entry, a new blended one or null.
     */
    public synchronized Entry getEntry(int segmentId,float fposition,float tolerance)
    {
        Entry ret = null;;

        int segIdx = indexOfSegment(segmentId);

        if( segIdx < 0 )
            return ret;

        ret = segments.get(segIdx).interpolateEntry(fposition,tolerance);

        return ret;
    }

    // Merge all segments into a single one whose positions follow the concatenated segmentTimes,
    // pinning each segment's first and last positions to the segment borders
    public synchronized void mergeSegments(float[] segmentTimes)
    {
        Log.d(TAG, "mergeSegments()");

        if( segments.size() == 0 )
        {
            Log.d(TAG,"No segment positions to merge!?");
            return;
        }

        // The new segment is built apart from the others and added only after clearSegments, so
        // the loop can still look up the old segments by id.
        SegmentEntries newSegment = new SegmentEntries(0);

        float startOffset=0.0f;

        // Pair n maps to segment id n, and an odd trailing value is ignored.
        for (int newSegIdx = 0; newSegIdx < segmentTimes.length-1; newSegIdx+=2)
        {
            Log.d(TAG,"New segment start: "+segmentTimes[newSegIdx]+" end:"+segmentTimes[newSegIdx+1]);

            int segIdx = indexOfSegment(newSegIdx/2);

            if( segIdx < 0 )
            {
                Log.d(TAG,"No positions found for segmentId:"+newSegIdx/2);
            }
            else
            {
                List<Entry> entries = segments.get(segIdx).getEntries();

                if( entries.size() > 0 )
                {
                    // Put the first entry at the segment start and the last entry slightly before the segment end
                    segments.get(segIdx).putFixedEntry(segmentTimes[newSegIdx]*1000.0f, entries.get(0).getFov(), entries.get(0).getPan(), entries.get(0).getTilt(),true);
                    // entries is the segment's own list, so both pins take part in the loop below.
                    // The end pin sits 3 below the scaled end and takes the values of the last
                    // entry.
                    segments.get(segIdx).putFixedEntry(segmentTimes[newSegIdx + 1] * 1000.0f - 3.0f, entries.get(entries.size() - 1).getFov(), entries.get(entries .size() - 1).getPan(), entries.get(entries.size() - 1).getTilt(),false);
                }

                for (int entryIdx = 0; entryIdx < entries.size(); entryIdx++) {
                    // Rebases onto the merged timeline as the position minus the segment start,
                    // plus the lengths of all earlier segment pairs. Example: a first pair of 2
                    // to 5 leaves an offset of 3000, so an entry at 10500 in a second segment of
                    // 10 to 12 lands at 500 + 3000 = 3500.
                    int idx = newSegment.addEntry(entries.get(entryIdx).getPosition()-segmentTimes[newSegIdx]*1000.0f + startOffset, entries.get(entryIdx).getFov(), entries.get(entryIdx).getPan(), entries.get(entryIdx).getTilt());
                    // keep the exact flag of the original entry
                    newSegment.getEntries().get(idx).setExact(entries.get(entryIdx).isExact());
                }
            }
            // The offset grows even when a segment is missing, so later segments keep their place
            // on the merged timeline.
            startOffset += (segmentTimes[newSegIdx + 1] - segmentTimes[newSegIdx]) * 1000.0f;
        }

        // All old segments are dropped here, including any ids beyond the pairs in segmentTimes,
        // which are never merged.
        clearSegments();

        int size;
        // Repeat the first values at position 0 and the last values at a very large position,
        // so that positions outside of the range keep the border values
        if( newSegment.getEntries().size() > 0 ) {
            float fov0 = newSegment.getEntries().get(0).getFov();
            float pan0 = newSegment.getEntries().get(0).getPan();
            float tilt0 = newSegment.getEntries().get(0).getTilt();
            newSegment.getEntries().add(0, new Entry(0, fov0, pan0, tilt0));

            size = newSegment.getEntries().size();

            float fov = newSegment.getEntries().get(size - 1).getFov();
            float pan = newSegment.getEntries().get(size - 1).getPan();
            float tilt = newSegment.getEntries().get(size - 1).getTilt();
            newSegment.getEntries().add(size, new Entry(1.1342745E38f, fov, pan, tilt));
        }
        // The merged segment gets id 0 and is added even when it has no entries.
        segments.add(newSegment);

    }
}
