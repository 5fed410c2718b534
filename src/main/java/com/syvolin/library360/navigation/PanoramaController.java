/*
 * Turns touch drags, flings, pinches and gyroscope readings into a panorama camera's pan, tilt and
 * field of view. Every new view is passed through ViewConstraints.computeView so it stays inside
 * the projection's limits. On non-planar projections, gestures move the view directly through
 * dragBy and setView or queue CameraAnimator entries. On planar projections they change scroll and
 * zoom values that computeOffset later turns into a normalized offset. The animation list is
 * advanced by updateAnimations and the view is re-clamped by refreshView; nothing inside this
 * class calls either, and the projection table is shared with ViewConstraints.
 */
package com.syvolin.library360.navigation;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Region;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.WindowManager;

import com.syvolin.library360.controls.PlayerControllerNavView;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.render.GLSurface;
import com.syvolin.library360.playback.PlaybackController;
import com.syvolin.library360.playback.VideoPlaybackController;
import com.syvolin.library360.playerOverlayViews.SettingsOverlayView;
import com.syvolin.library360.utils.BezierUtils;
import com.syvolin.library360.utils.CameraAnimator;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.GeometryUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class PanoramaController implements SensorEventListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    public static final String LOG_TAG = PanoramaController.class.getSimpleName();
    /**
     * Float copy of the library constant, so the gyro and pan-range arithmetic below can stay in
     * float.
     */
    public static final float RAD_TO_DEG = (float)GeometryUtils.RAD_TO_DEG;

    /**
     * Both tilt limits are in radians (±π/2); in ContentExport mode the constructor stores them as
     * outTiltMin and outTiltMax.
     */
    public static final double MIN_TILT = -90.0* GeometryUtils.DEG_TO_RAD;
    public static final double MAX_TILT = 90.0*GeometryUtils.DEG_TO_RAD;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Context context;
    private Display display;
    /**
     * Current view angles in degrees; pan is normalized by setPan on every write, while tilt, hfov
     * and vfov are stored exactly as given.
     */
    private float pan, tilt, hfov, vfov;
    private float screenWidth = 0.0f;
    private float screenHeight = 0.0f;
    /**
     * Factor linking the two fields of view (vfov = hfov × displayScale); while it is zero,
     * onSensorChanged ignores all gyro events.
     */
    private float displayScale = 0.0f;
    public interface TapListener {
        void onTap(boolean mode);
    }
    private GLSurfaceView glView;
    private SensorManager sensorManager;
    private Sensor gyroSensor;
    private int inputMode;
    private float pinchStartFov;
    /**
     * Reused on every dragBy call instead of allocating a new point for each scroll event.
     */
    private PointF touchPoint = new PointF();

    private boolean dragging = false;

    private String contentType;

    private ViewConstraints viewConstraints;

    /**
     * When set and a tap lands inside it, onSingleTapUp notifies the TapListeners instead of
     * toggling the player controls.
     */
    private Region touchRegion;

    private PlaybackController renderer;

    /**
     * Flips the vertical sign of both drags and flings.
     */
    private boolean invertedY = false;
    /**
     * Selects which of the two rotation-to-axis mappings onSensorChanged applies.
     */
    private boolean gyroEnabled = false;
    /**
     * While true, refreshView re-clamps the view on every call whatever else is happening.
     */
    private boolean tracking = true;
    /**
     * Makes setView allow a softened overshoot past the limits, stops gyro input, and limits
     * refreshView to tracking mode.
     */
    private boolean radialMode = false;
    /**
     * Starts true, which makes refreshView keep clamping even when not tracking and no animations
     * are queued.
     */
    private boolean settling = true;
    private boolean panRangeLimited = false;
    private boolean paused = false;

    /**
     * Pending camera animations; updateAnimations removes each one once its update reports
     * completion.
     */
    private ArrayList<CameraAnimator> animations = new ArrayList<>();
    /**
     * Shared with ViewConstraints; keys read here include "type", "orientation" and "panRange".
     */
    private Hashtable<String, Object> projectionParams;
    /**
     * Most recent result of computeView, holding the keys pan, tilt, hfov and vfov.
     */
    private Hashtable<String, Float> currentView;
    private boolean gesturesEnabled = true;

    /**
     * Planar zoom kept in [0.2, 1] by onScale, where 1 means the whole image and smaller values
     * mean closer; computeOffset allows an offset of up to 1 - zoom.
     */
    private float zoom = 1f;

    /**
     * Running totals of raw scroll distance in pixels; the lastScroll pair records how much
     * computeOffset has already consumed, and offsetX/offsetY hold the resulting clamped pixel
     * offset.
     */
    private float scrollX = 0f;
    private float scrollY = 0f;
    private float lastScrollX = 0f;
    private float lastScrollY = 0f;
    private float offsetX = 0f;
    private float offsetY = 0f;

    private String orientationString;

    private boolean sensorActive;

    //when the last sensor event has occurred
    private long lastTimestamp;

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Notified in insertion order when a tap hits touchRegion.
     */
    private ArrayList<TapListener> tapListeners = new ArrayList<>();

    /**
     * Pan starts at 90 and tilt at 0; each later write to the view goes through setView or
     * computeView.
     */
    public PanoramaController(Context context, Hashtable<String, Object> projectionParams,
                              PlaybackController controller, int inputMode, String contentType,
                              String mode, GLSurface glView, String orientationString){

        setContext(context);
        setGlView(glView);
        setPan(90.0f);
        setTilt(0.0f);
        setLastTimestamp(0);
        setInputMode(inputMode);

        // In ContentExport mode no gesture detectors, display or gyro are created, so the fields
        // they fill stay null.
        if (!mode.equals("ContentExport")) {
            registerSensors();
        }
        if (projectionParams == null) {
            // load the default camera profile
            projectionParams = CameraProfileLoader.loadDefaultProjections(context);
        }
        if (mode.equals("ContentExport")) {
            projectionParams.put("outTiltMin", PanoramaController.MIN_TILT);
            projectionParams.put("outTiltMax", PanoramaController.MAX_TILT);
        }
        setSensorActive(false);
        setContentType(contentType);
        setRenderer(controller);
        setProjectionParams(projectionParams);
        // Sources loaded from an android.resource URL always get orientation "0.000000", replacing
        // any value already in the table.
        if ((getRenderer() != null) && (getRenderer().getCurrentSourceUrl() != null) && getRenderer().getCurrentSourceUrl().startsWith("android.resource")) {
            getProjectionParams().put("orientation", "0.000000");
        }
        // "180.000000" is only the fallback when no orientation has been supplied.
        if (getProjectionParams().get("orientation") == null){
            getProjectionParams().put("orientation", "180.000000");
        }

        if("base".equalsIgnoreCase("whitelabeled")){
            getProjectionParams().put("orientation", "0.000000");
        }
        // Built after the orientation entry is final, because setupRadial parses it;
        // orientationString is still null here, so getProjectionParams applies no override yet.
        setViewConstraints(new ViewConstraints(getProjectionParams(), this));
        Log.e(LOG_TAG, "projection list:" + getProjectionParams());
        // Set last, so the ViewConstraints built above used the table without the
        // orientation_string override.
        setOrientationString(orientationString);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ViewConstraints getViewConstraints() {
        return viewConstraints;
    }

    public void setViewConstraints(ViewConstraints viewConstraints) {
        this.viewConstraints = viewConstraints;
    }

    public PlaybackController getRenderer() {
        return renderer;
    }

    public void setRenderer(PlaybackController renderer) {
        this.renderer = renderer;
    }

    public void setPinchStartFov(float pinchStartFov) {
        this.pinchStartFov = pinchStartFov;
    }

    public void setProjectionParams(Hashtable<String, Object> projectionParams) {
        this.projectionParams = projectionParams;
    }

    /**
     * Each read checks orientationString for an "orientation_string" property through
     * PropertyUtils and writes it into the shared table when it is non-null and differs, so the
     * stored orientation can change between reads. The existing entry is cast to String, so it has
     * to hold a string.
     */
    public Hashtable<String, Object> getProjectionParams() {
        String orientation = (String) projectionParams.get("orientation");
        if (getOrientationString() != null) {
            String newOrientation = PropertyUtils.getProperty(getOrientationString(),"orientation_string");

            if (!orientation.equals(newOrientation)) {
                if (newOrientation != null)
                    projectionParams.put("orientation", newOrientation);
            }
        }
        return projectionParams;
    }

    public float getPan() {
        return pan;
    }

    public void setPan(float pan) {
        // Callers such as dragBy and onSensorChanged pass unwrapped sums like pan - delta and rely
        // on this normalization.
        this.pan = GeometryUtils.normalizeDegrees(pan);
    }

    public float getTilt() {
        return tilt;
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public float getHfov() {
        return hfov;
    }

    public void setHfov(float hfov) {
        this.hfov = hfov;
    }

    public float getVfov() {
        return vfov;
    }

    public void setVfov(float vfov) {
        this.vfov = vfov;
    }

    public float getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(float screenWidth) {
        this.screenWidth = screenWidth;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(float screenHeight) {
        this.screenHeight = screenHeight;
    }

    public float getDisplayScale() {
        return displayScale;
    }

    public void setDisplayScale(float displayScale) {
        this.displayScale = displayScale;
    }

    public int getInputMode() {
        return inputMode;
    }

    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isSensorActive() {
        return sensorActive;
    }

    public void setSensorActive(boolean sensorActive) {
        this.sensorActive = sensorActive;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public SensorManager getSensorManager() {
        return sensorManager;
    }

    public void setSensorManager(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public Sensor getGyroSensor() {
        return gyroSensor;
    }

    public void setGyroSensor(Sensor gyroSensor) {
        this.gyroSensor = gyroSensor;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public ScaleGestureDetector getScaleDetector() {
        return scaleDetector;
    }

    public void setScaleDetector(ScaleGestureDetector scaleDetector) {
        this.scaleDetector = scaleDetector;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isSettling() {
        return settling;
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public void setGlView(GLSurfaceView glView) {
        this.glView = glView;
    }

    /**
     * Unregisters the gyro, drops the detectors, clears animations and listeners, then stops the
     * player. tapListeners is null afterwards. The model renderer is released before
     * setRenderer(null), because getSourceRenderer reaches it through the playback controller.
     */
    public void release() {

        Log.i(LOG_TAG, "release()");
        if (getSensorManager() != null) {
            if (getGyroSensor() != null) {
                try {
                    getSensorManager().unregisterListener(this);
                } catch (Exception e) {
                    // ignored
                }
                setGyroSensor(null);
            }
            setSensorManager(null);
        }
        setGestureDetector(null);
        setScaleDetector(null);

        animations.clear();

        if (tapListeners != null) {
            tapListeners.clear();
            tapListeners = null;
        }
        ModelRenderer renderer = getSourceRenderer();
        if (renderer != null) {
            renderer.release();
        }

        // playerController
        if (getRenderer() != null) {
            try {
                getRenderer().stop();
                getRenderer().releasePlayer();
            } catch (Exception e) {
                // ignored
            }
            setRenderer(null);
        }

        setGlView(null);

        display = null;
        context = null;
    }

    /**
     * Creates both gesture detectors with this object as listener and caches the default display,
     * whose rotation onSensorChanged reads. The gyroscope is registered at game rate when present;
     * without one only an error is logged and gestures keep working.
     */
    public void registerSensors(){

        setGestureDetector(new GestureDetector(context, this));
        setScaleDetector(new ScaleGestureDetector(context, this));

        WindowManager service = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = service.getDefaultDisplay();

        setSensorManager((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        setGyroSensor(getSensorManager().getDefaultSensor(Sensor.TYPE_GYROSCOPE));

        if (getGyroSensor() != null) {
            getSensorManager().registerListener(this, getGyroSensor(), SensorManager.SENSOR_DELAY_GAME);
        } else {
            Log.e(LOG_TAG, "Gyroscope sensor not found");
        }
    }

    public void addTapListener(TapListener listener) {
        tapListeners.add(listener);
    }

    public void removeTapListener(TapListener listener) {
        if (tapListeners != null) {
            tapListeners.remove(listener);
        }
    }

    /**
     * Derives vertical FOV from horizontal; with displayScale 0.5, an hfov of 90 gives 45.
     */
    public static float multiply(float hfov, float displayScale) {
        return displayScale * hfov;
    }

    /**
     * Inverse of multiply; with displayScale 0.5, a vfov of 45 gives an hfov of 90.
     */
    public static float divide(float vfov, float displayScale) {
        return vfov / displayScale;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Always returns true, consuming the fling. Non-planar projections hand the velocity to
     * startFlingAnimation. Planar ones queue 500 ms ease-out animators named posx and posy, with
     * targets set against the fling direction at 0.2 of the velocity. For example, velocityX 1000
     * moves the X target 200 px back from scrollX.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (gesturesEnabled && getProjectionParams() != null) {
            if (!getProjectionParams().get("type").equals("planar")) {
                PointF velocity = new PointF();
                velocity.x = velocityX;
                if (!invertedY) {
                    velocity.y = velocityY;
                } else {
                    velocity.y = -velocityY;
                }
                startFlingAnimation(velocity);
            } else {
                if (velocityX != 0.0) {
                    float finalX = scrollX - velocityX * 0.2f;
                    CameraAnimator anim = CameraAnimator.create(this, "posx", BezierUtils.Type.EaseOut);
                    anim.setDuration(500);
                    anim.setTarget(finalX);
                    animations.add(anim);
                }
                if (velocityY != 0.0) {
                    float finalY = scrollY - velocityY * 0.2f;
                    CameraAnimator anim = CameraAnimator.create(this, "posy", BezierUtils.Type.EaseOut);
                    anim.setDuration(500);
                    anim.setTarget(finalY);
                    animations.add(anim);
                }
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    public void setTouchPanEnabled(boolean allowed) {
        gesturesEnabled = allowed;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Accumulated before any checks, so planar scrolling reaches computeOffset even when touch
        // panning is disabled.
        scrollX += distanceX;
        scrollY += distanceY;

        if (gesturesEnabled && getProjectionParams() != null) {
            if (!getProjectionParams().get("type").equals("planar")) {
                PointF drag = new PointF();
                // GestureDetector reports distance as previous minus current position, so it is
                // negated to get the finger's movement.
                drag.x = -distanceX;
                if (!invertedY) {
                    drag.y = -distanceY;
                } else {
                    drag.y = distanceY;
                }
                dragBy(drag);
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * A tap inside touchRegion goes to the listeners; any other tap toggles the player controls,
     * but only while both the GL view and the playback controller are present.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {

        if (touchRegion != null && touchRegion.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
            for (TapListener listener : tapListeners) {
                listener.onTap(true);
            }
        } else if (getGlView() != null && getRenderer() != null) {
            PlaybackController playbackController = getRenderer();
            playbackController.toggleControls();
        }
        return false;
    }

    /**
     * Converts a pixel drag to degrees at hfov / screenWidth per pixel, then applies limits
     * through setView. With hfov 90 on a 1080 px screen that is 0.0833° per pixel, so drag.x = 120
     * lowers pan by 10°, and a positive drag.y raises tilt.
     */
    public void dragBy(PointF drag) {

        touchPoint.x = getPan();
        touchPoint.y = getTilt();

        float delta = getHfov() / getScreenWidth();

        float pan = touchPoint.x - delta * drag.x;
        float tilt = touchPoint.y + delta * drag.y;
        setView(pan, tilt, getHfov(), getVfov());
    }

    /**
     * Ignores flings slower than 100 px/s, since the squared speed must exceed 10000. Velocity is
     * scaled by half the degrees-per-pixel value: with hfov 90, width 1080 and vx 2400, delta is
     * 0.04167 and pan shifts by 100°. The target is clamped through computeView first, so the
     * animations end inside the limits. Pan runs for 600 ms with a 360° wrap period and tilt for
     * 300 ms.
     */
    public void startFlingAnimation(PointF velocity) {

        float velocitySq = velocity.x * velocity.x + velocity.y * velocity.y;
        if (velocitySq > 10000) {
            float hfov = getHfov();

            float delta = hfov / getScreenWidth();
            delta /= 2.0f;
            velocity.x *= delta;
            velocity.y *= delta;

            float dstPan = getPan() - velocity.x;
            float dstTilt = getTilt() + velocity.y;

            this.currentView = getViewConstraints().computeView(dstPan, dstTilt, hfov, getVfov());
            dstPan = this.currentView.get("pan");
            dstTilt = this.currentView.get("tilt");
            CameraAnimator animPan = CameraAnimator.create(this, "pan", BezierUtils.Type.EaseOut);
            animPan.setDuration(600L);
            animPan.setTarget(dstPan);
            animPan.setWrapPeriod(360f);
            animations.add(animPan);

            CameraAnimator animTilt = CameraAnimator.create(this, "tilt", BezierUtils.Type.EaseOut);
            animTilt.setDuration(300L);
            animTilt.setTarget(dstTilt);
            animations.add(animTilt);
        }
    }


    /**
     * The panRange entry is multiplied by RAD_TO_DEG, so it is stored in radians. Pan is animated
     * only when the range is narrower than 360°, while tilt and hfov are always animated.
     * Animators are appended without clearing the existing queue.
     */
    public void animateView(float pan, float tilt, float hfov, long duration) {
        float val = ((Number) getProjectionParams().get("panRange")).floatValue() * PanoramaController.RAD_TO_DEG;
        this.panRangeLimited = val < 360.0f;
        if (this.panRangeLimited) {
            CameraAnimator animPan = CameraAnimator.create(this, "pan", BezierUtils.Type.Default);
            animPan.setDuration(duration);
            animPan.setTarget(pan);
            animPan.setWrapPeriod(360f);
            animations.add(animPan);
        }
        CameraAnimator animTilt = CameraAnimator.create(this, "tilt", BezierUtils.Type.Default);
        animTilt.setDuration(duration);
        animTilt.setTarget(tilt);
        animations.add(animTilt);

        CameraAnimator animHfov = CameraAnimator.create(this, "hfov", BezierUtils.Type.Default);
        animHfov.setDuration(duration);
        animHfov.setTarget(hfov);
        animations.add(animHfov);
    }

    public void clearAnimations() {
        animations.clear();
    }

    /**
     * Replaces any queued animations. A non-positive duration becomes 1 ms, and the duration
     * actually used is returned. Pan is wrapped into a 360 range before it is set as the target;
     * both animators carry the shortest-path flag, and pan also gets a 360° wrap period.
     */
    public long animatePanTilt(float pan, float tilt, long durationMs) {
        animations.clear();

        if (durationMs <= 0) {
            durationMs = 1;
        }

        CameraAnimator panAnim = CameraAnimator.create(this, "pan", BezierUtils.Type.Default);
        panAnim.setDuration(durationMs);
        pan = GeometryUtils.wrapToRange(pan, 360.0f);
        panAnim.setTarget(pan);
        panAnim.setWrapPeriod(360.0f);
        panAnim.setShortestPath(true);
        animations.add(panAnim);

        CameraAnimator tiltAnim = CameraAnimator.create(this, "tilt", BezierUtils.Type.Default);
        tiltAnim.setDuration(durationMs);
        tiltAnim.setTarget(tilt);
        tiltAnim.setShortestPath(true);
        animations.add(tiltAnim);     // remove from list when update returns true

        return durationMs;
    }

    /**
     * Clamps whenever tracking. Otherwise, outside radial mode, it clamps only while settling or
     * while animations are queued; in radial mode without tracking the view is left untouched.
     */
    public void refreshView() {
        boolean render = isTracking();
        if (!render && !radialMode) {
            int numAnimations = animations.size();
            boolean settling = isSettling();
            render = settling || (numAnimations > 0);
        }

        if (render) {
            float pan = getPan();
            float tilt = getTilt();
            float hfov = getHfov();
            float vfov = getVfov();
            this.currentView = getViewConstraints().computeView(pan, tilt, hfov, vfov);
            pan = this.currentView.get("pan");
            tilt = this.currentView.get("tilt");
            hfov = this.currentView.get("hfov");
            vfov = this.currentView.get("vfov");
            setPan(pan);
            setTilt(tilt);
            setHfov(hfov);
            setVfov(vfov);
        }

    }

    /**
     * Iterates over a copy so entries can be removed from the live list during the loop; null
     * entries are dropped along with finished ones.
     */
    public void updateAnimations() {
        long currTimestamp = SystemClock.uptimeMillis();
        for (CameraAnimator anim: new ArrayList<>(animations)) {
            if ((anim == null) || anim.update(currTimestamp)) {
                animations.remove(anim);
            }
        }
    }

    /**
     * Planar projections ignore this call entirely.
     */
    public void setView(float pan, float tilt, float hfov, float vfov) {

        if (!getProjectionParams().get("type").equals("planar")) {

            float requestedTilt = tilt;
            float requestedHfov = hfov;
            currentView = getViewConstraints().computeView(pan, tilt, hfov, vfov);
            pan = currentView.get("pan");
            tilt = currentView.get("tilt");
            hfov = currentView.get("hfov");
            vfov = currentView.get("vfov");
            // Instead of a hard stop, radial mode lets tilt and hfov overshoot by the square root
            // of the excess. A requested tilt of 70 clamped to 61 has a difference of 9, so the
            // result is 61 + 3 = 64. Pan still takes the clamped value.
            if (radialMode) {
                float tiltDiff = requestedTilt - tilt;
                float hfovDiff = requestedHfov - hfov;
                tilt = (float) (tilt + Math.copySign(Math.sqrt(Math.abs(tiltDiff)), tiltDiff));
                hfov = (float) (hfov + Math.copySign(Math.sqrt(Math.abs(hfovDiff)), hfovDiff));
            }


            setPan(pan);
            setTilt(tilt);
            setHfov(hfov);
            setVfov(vfov);
        }

    }

    public float getZoom() {
        return zoom;
    }

    public float getScrollX() {
        return scrollX;
    }

    public float getScrollY() {
        return scrollY;
    }

    public void setScrollX(float x) {
        this.scrollX = x;
    }

    public void setScrollY(float y) {
        this.scrollY = y;
    }

    /**
     * Consumes only the scroll added since the previous call, scaled by zoom × 2 and subtracted
     * from the pixel offset, then divides by the size to get a fraction. The result is clamped to
     * ±(1 - zoom), and clamping also writes the pixel offset back so drag past the edge does not
     * build up. At zoom 0.5 and width 1000 the limit is 0.5, and 100 px of new scroll gives x =
     * -0.1; at zoom 1 the offset is always 0.
     */
    public PointF computeOffset(int width, int height) {

        PointF result = new PointF();

        offsetX -= (scrollX - lastScrollX) * zoom * 2.0f;
        lastScrollX = scrollX;
        offsetY -= (scrollY - lastScrollY) * zoom * 2.0f;
        lastScrollY = scrollY;

        float x = offsetX / width;
        float y = offsetY / height;

        float limit = 1.0f - zoom;
        if (x > limit) {
            offsetX = limit * width;
            x = limit;
        }
        if (y > limit) {
            offsetY = limit * height;
            y = limit;
        }
        if (x < -limit) {
            offsetX = -limit * width;
            x = -limit;
        }
        if (y < -limit) {
            offsetY = -limit * height;
            y = -limit;
        }

        result.x = x;
        result.y = y;
        return result;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

        // Updated even when gestures are disabled. Spreading the fingers gives a factor above 1,
        // which lowers zoom, meaning closer.
        this.zoom /= scaleGestureDetector.getScaleFactor();
        if (this.zoom > 1) {
            this.zoom = 1;
        }
        if (this.zoom < 0.2f) {
            this.zoom = 0.2f;
        }
        if (gesturesEnabled) {
            // The new FOV is applied only if vfov stays at or above 36. With a factor of 1.25, a
            // vfov of 60 becomes 48 and is accepted, while 40 becomes 32 and is rejected. After
            // setView clamps, animateView smooths toward the current view over 300 ms.
            float scale = scaleGestureDetector.getScaleFactor();
            float hfov = this.getHfov();
            hfov /= scale;
            float vfov = this.getVfov();
            vfov /= scale;
            if (vfov >= 36.0f) {
                setView(this.getPan(), this.getTilt(), hfov, vfov);
                animateView(this.getPan(), this.getTilt(), this.getHfov(), 300);
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        setPinchStartFov(this.getHfov());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Screen size and display scale must be known before any gyro event is used; planar
        // projections and radial mode ignore the gyro.
        if (getProjectionParams() != null && getScreenWidth() != 0.0f && getScreenHeight() != 0.0f && getDisplayScale() != 0.0f) {
            if (!getProjectionParams().get("type").equals("planar") && !radialMode) {
                long previousTimestamp = lastTimestamp;
                // Event time is in nanoseconds and is stored in milliseconds. It is recorded
                // before the playback check, so skipped events do not produce a large step later.
                long currTimestamp = event.timestamp / 1000000;
                setLastTimestamp(currTimestamp);
                ModelRenderer renderer = getSourceRenderer();

                // Gyro input moves the view only while no model renderer is playing or previewing.
                if ((renderer == null || (!renderer.isPlaybackActive() && !renderer.isPreviewWatchMe()))) {
                    String stringVR = PlayerControllerNavView.getPreferences(context.getApplicationContext()).getString("isVREnable", "");

                    // Enabled when the VR preference is "1" or the gyro preference is anything
                    // other than "0"; a missing gyro preference reads as empty and counts as
                    // enabled.
                    if (stringVR.equalsIgnoreCase("1") || !SettingsOverlayView.getGyroPrefs(context.getApplicationContext()).getString("isGyroEnable", "").equalsIgnoreCase("0")) {
                        // The first event has no previous time and assumes 16 ms.
                        double diff = previousTimestamp == 0 ? 16 : currTimestamp - previousTimestamp;
                        float pan = getPan();
                        float tilt = getTilt();
                        // Angular rate in rad/s times elapsed milliseconds times RAD_TO_DEG ×
                        // 0.001 gives degrees turned. For example, 0.5 rad/s over 16 ms gives
                        // about 0.458°.
                        float temp = (float)(event.values[0] * (diff * PanoramaController.RAD_TO_DEG) * 0.001d);
                        float delta = (float)((diff * PanoramaController.RAD_TO_DEG) * event.values[1] * 0.001);

                        if (!gyroEnabled) {
                            // The screen rotation decides which gyro axis drives pan and which
                            // drives tilt, and with what sign.
                            switch (display.getRotation()) {
                                case Surface.ROTATION_0: {
                                    setPan(pan - delta);
                                    setTilt(tilt + temp);
                                    break;
                                }
                                case Surface.ROTATION_90: {
                                    setPan(pan - temp);
                                    setTilt(tilt - delta);
                                    break;
                                }
                                case Surface.ROTATION_180: {
                                    setPan(pan + delta);
                                    setTilt(tilt - temp);
                                    break;
                                }
                                case Surface.ROTATION_270: {
                                    setPan(pan + temp);
                                    setTilt(tilt + delta);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            // Same four rotations, but each result is the first mapping's result
                            // for the next quarter turn of screen rotation.
                            switch (display.getRotation()) {
                                case Surface.ROTATION_0: {
                                    setPan(pan + temp);
                                    setTilt(tilt + delta);
                                    break;
                                }
                                case Surface.ROTATION_90: {
                                    setPan(pan - delta);
                                    setTilt(tilt + temp);
                                    break;
                                }
                                case Surface.ROTATION_180: {
                                    setPan(pan - temp);
                                    setTilt(tilt - delta);
                                    break;

                                }
                                case Surface.ROTATION_270: {
                                    setPan(pan + delta);
                                    setTilt(tilt - temp);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // The gyro writes pan and tilt directly, so the view is clamped afterwards
                        // to pull it back inside the limits.
                        this.currentView = getViewConstraints().computeView(getPan(), getTilt(), getHfov(), getVfov());
                        setPan(currentView.get("pan"));
                        setTilt(currentView.get("tilt"));
                        setHfov(currentView.get("hfov"));
                        setVfov(currentView.get("vfov"));
                    }
                } // end check to see if previewing or playback active
            }
        }
    }

    /**
     * Video controllers are reached through their controller view's GLSurface; any other
     * controller falls back to this object's own glView when it is a GLSurface. Returns null when
     * there is no playback controller or any link in the chain is missing.
     */
    public ModelRenderer getSourceRenderer() {

        ModelRenderer renderer = null;
        PlaybackController playbackController = getRenderer();
        if (playbackController != null) {
            if (playbackController instanceof VideoPlaybackController) {
                if (playbackController.getControllerView() != null && playbackController.getControllerView().getGLSurface() != null &&
                        playbackController.getControllerView().getGLSurface().getSourceRenderer() != null) {
                    renderer = playbackController.getControllerView().getGLSurface().getSourceRenderer().getActiveRenderer();
                }
            } else if (glView instanceof GLSurface && ((GLSurface) glView).getSourceRenderer() != null) {
                renderer = ((GLSurface) glView).getSourceRenderer().getActiveRenderer();
            }
        }
        return renderer;
    }

    public String getOrientationString() {
        return orientationString;
    }

    public void setOrientationString(String orientationString) {
        this.orientationString = orientationString;
    }
}
