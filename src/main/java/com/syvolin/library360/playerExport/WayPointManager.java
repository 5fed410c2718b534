/*
 * Holds a time-ordered list of waypoints and computes the view at any time by blending the
 * waypoint at or before that time with the next one. Each waypoint has a pan, tilt and field of
 * view, plus an easing type and a pan direction. Waypoints stay sorted through binary-search
 * insertion, and indexAtTime finds the earlier waypoint for both getWayPointAt and
 * removeWayPointAt. Pan wraps around 360 and follows the direction stored on the earlier waypoint.
 * Tilt and fov are blended linearly after the earlier waypoint's Type reshapes the ratio. None of
 * the methods are synchronized.
 */
package com.syvolin.library360.playerExport;

import android.util.Log;

import com.syvolin.library360.utils.BezierUtils.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class WayPointManager implements Serializable
{
    private static final long serialVersionUID = 7526471155622776147L;
    private static String TAG = WayPointManager.class.getSimpleName();
    /**
     * Kept sorted by time. getWayPoints returns this list itself, so callers see and can change
     * the stored waypoints.
     */
    private ArrayList<WayPoint> waypoints = new ArrayList<WayPoint>();

    public enum PanDirections { SHORTEST, LEFT, RIGHT }

    public class WayPoint implements Serializable,Comparable<WayPoint>
    {
        private static final long serialVersionUID = 7526471155622776148L;
        private float tilt = 0.0f;
        private float pan = 0.0f;
        private float fov = 0.0f;
        private float time = 0.0f;
        private Type type = Type.Default;
        private PanDirections direction = PanDirections.SHORTEST;

        public int compareTo(WayPoint o) {
            return compareWith(o);
        }

        public WayPoint(float position, float pan, float tilt, float fov,Type type,PanDirections direction)
        {
            this.pan = pan;
            this.tilt = tilt;
            this.fov = fov;
            this.time = position;
            this.type = type;
            this.direction = direction;
        }

        public float getPan() {
            return pan;
        }
        public float getTilt() {
            return tilt;
        }
        public float getFov() {
            return fov;
        }
        public float getTime() {return time;}
        public Type getType() { return this.type; }
        public void setType(Type type) {this.type = type;}
        public PanDirections getDirection() { return this.direction; }
        public void setDirection(PanDirections panDirection) {this.direction = panDirection;}

        /**
         * Compares full float times, so waypoints that differ by any nonzero amount are distinct,
         * and only equal times count as the same waypoint.
         */
        public int compareWith(WayPoint another)
        {
            float diff = (float) (this.getTime() - another.getTime());
            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        }

        public String toString()
        {
            return "PosInSeconds:" + time +
                    " Pan:" + pan +
                    " Tilt:" + tilt +
                    " Fov:" + fov +
                    " PanDirection:" + direction +
                    " PanMethod:" + type;
        }
    }

    public int addWayPoint(float time,float pan, float tilt,float fov,Type type,PanDirections direction) {
        int idx = 0;

        WayPoint newWayPoint = new WayPoint(time,pan,tilt,fov,type,direction);

        // A waypoint at an existing time replaces the old one in place. The returned index is its
        // position in either case.
        idx = Collections.binarySearch(waypoints, newWayPoint);
        if (idx < 0) {
            idx = -idx - 1;
            waypoints.add(idx, newWayPoint);
        }
        else {
            waypoints.remove(idx);
            waypoints.add(idx, newWayPoint);
        }
        return idx;
    }
    public ArrayList<WayPoint>getWayPoints() {
        return waypoints;
    };

    /**
     * reverseDir means the pan decreases. SHORTEST takes the smaller arc, LEFT always decreases,
     * RIGHT always increases, and the result is wrapped by 360. Example with SHORTEST from 350 to
     * 10: delta1 is 340 and delta2 is 20, so the pan rises by 20 * ratio; at ratio 0.5 this gives
     * 360, which wraps to 0.
     */
    private float interpolatePan(WayPoint waypoint1, WayPoint waypoint2,double ratio)
    {
        float panDelta = 0.0f;
        boolean reverseDir = false;

        if (waypoint1.getDirection() == PanDirections.SHORTEST)
        {
            if (waypoint1.pan < waypoint2.pan)
            {
                // turning left crosses 0, so the pan has to be decreased
                float delta1 = waypoint1.pan + 360.0f - waypoint2.pan;
                float delta2 = waypoint2.pan - waypoint1.pan;
                if (delta1 < delta2)
                {
                    panDelta = delta1;
                    reverseDir = true;
                }
                else
                {
                    panDelta = delta2;
                    reverseDir = false;
                }
            }
            else // > + =
            {
                float delta1 = waypoint1.pan - waypoint2.pan;
                float delta2 = waypoint2.pan + 360.0f - waypoint1.pan;
                if (delta1 < delta2)
                {
                    panDelta = delta1;
                    reverseDir = true;
                }
                else
                {
                    panDelta = delta2;
                    reverseDir = false;
                }
            }
        }
        else if (waypoint1.getDirection() == PanDirections.LEFT)
        {
            reverseDir = true;
            // The massive left case yields a negative delta, and only its size is used below.
            // Example: 10 to 350 gives -20, so the pan falls through 0 toward 350.
            if (waypoint1.pan < waypoint2.pan) {
                // massive left turn
                panDelta = (waypoint2.pan) - (waypoint1.pan + 360.0f);
            }
            else {
                // normal left turn
                panDelta = waypoint1.pan - waypoint2.pan;
            }
        }
        else if (waypoint1.getDirection() == PanDirections.RIGHT)
        {
            if (waypoint1.pan <= waypoint2.pan) {
                // normal right turn
                panDelta = waypoint2.pan - waypoint1.pan;
            }
            else {
                // massive right turn
                panDelta = (waypoint2.pan + 360.0f) - waypoint1.pan;
            }
        }

        float myPan;

        if (reverseDir) {
            myPan = waypoint1.pan - (float) (Math.abs(panDelta) * ratio);
        }
        else {
            myPan = (float) (Math.abs(panDelta) * ratio) + waypoint1.pan;
        }

        // The result is wrapped at most once in each direction.
        if (myPan < 0)
            myPan = 360.0f - Math.abs(myPan);
        if (myPan >= 360)
            myPan = myPan - 360.0f;

        return myPan;
    }

    // return index of the last waypoint at or before the specified time,
    // 0 if the time is before the first waypoint, or -1 if there are no waypoints
    public int indexAtTime(float time) {
        WayPoint tmpWayPoint;
        int idx;
        if (waypoints.size() == 0) {
            Log.e(TAG, "No way points!?");
            return -1;
        }
        tmpWayPoint = new WayPoint(time, 0.0f, 0.0f, 0.0f, Type.Default, WayPointManager.PanDirections.SHORTEST);
        idx = Collections.binarySearch(waypoints, tmpWayPoint);
        // if not found (idx < 0) then binarySearch returns (-(insertion point) - 1)
        if (idx < 0) {idx = -idx - 2;}
        if (idx < 0) {
            // time is before the first waypoint -> use the first
            idx = 0;
        }
        if (idx >= waypoints.size()) {
            // time is after the last waypoint -> use the last
            idx = waypoints.size()-1;
        }
        return idx;
    }
    /**
     * A time between two waypoints removes the earlier one, and a time before all of them removes
     * the first.
     */
    public void removeWayPointAt(float time) {
        int idx = indexAtTime(time);
        if (idx < 0) {
            if (waypoints.size() == 1) {
                waypoints.clear();
            }
            return;
        }
        waypoints.remove(idx);
    }

    /**
     * Never returns a stored waypoint. Between two waypoints it returns a new blended one. Before
     * the first or at or after the last, it returns a copy of that border waypoint at the
     * requested time, or null when onlyOnExactWayPoint is set. With no waypoints it also returns
     * null.
     */
    public WayPoint getWayPointAt(float time, boolean onlyOnExactWayPoint)
    {
        double position, ratio;
        int idx = -1;
        float myPan, myTilt, myFov;
        WayPoint ask = null;

        if( waypoints.size() <= 0 )
            return null;

        idx = indexAtTime(time);
        if (idx < 0) {
            return ask;
        }

        ask = waypoints.get(idx);

        // At or after the last waypoint, or before the first one, there is nothing to interpolate
        if (idx == (waypoints.size() - 1) || (idx == 0 && waypoints.get(0).getTime() >  time)) {
            if (onlyOnExactWayPoint) {
                return null;
            }
            // return a copy of the waypoint at the requested time
            ask = new WayPoint(time, ask.getPan(), ask.getTilt(), ask.getFov(), ask.getType(), ask.getDirection());
            return ask;
        }

        WayPoint tmp;
        tmp = waypoints.get(idx + 1);

        position = tmp.getTime() - ask.getTime();
        // Example: waypoints at 2 and 6 with time 3 give a ratio of 0.25 before easing.
        ratio = (time - ask.getTime()) / position;

        // The earlier waypoint's Type reshapes the linear ratio, and the same eased ratio drives
        // pan, tilt and fov.
        ratio = ask.getType().interpolate((float) ratio);

        myTilt = (float) (ask.getTilt() + (tmp.getTilt() - ask.getTilt()) * ratio);
        myPan = interpolatePan(ask, tmp, ratio);
        myFov = (float) (ask.getFov() + (tmp.getFov() - ask.getFov()) * ratio);

        // The result takes the earlier waypoint's type and direction.
        ask = new WayPoint(time, myPan, myTilt, myFov, ask.getType(), ask.getDirection());

        return ask;
    }

    // shift all waypoint times by timeDiff
    public void shiftTimes(float timeDiff) {

        // Adding the same amount to every time keeps the list sorted, so binary search still works
        // without sorting again.
        Log.e(TAG, "Shifting segments by " + timeDiff);

        for (int i = 0; i < waypoints.size(); i++) {
            WayPoint wp = waypoints.get(i);
            wp.time += timeDiff;
        }
    }

}
