/*
 * Base renderer for the plain GLSurfaceView path and the Cardboard stereo path, with empty
 * callbacks that subclasses override. The constructor copies projection parameters, content type
 * and a frame-source flag from the session once. It offers two captures. captureScreen reads the
 * current framebuffer into a Bitmap, may crop a centred square and passes the result to every
 * registered BitmapListener. captureStill starts an offscreen render thread that takes a photo
 * from the source URL at a given position. Both use the current GL context, so they must be called
 * on the GL thread, as the subclass does from its draw callbacks.
 */
package com.syvolin.library360.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.modelRenderers.RendererFactory;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.navigation.PanoramaController;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base class for rendering virtuaRealityPanoramaContent
 */
public class SourceRenderer implements GLSurfaceView.Renderer,
    com.google.vrtoolkit.cardboard.CardboardView.StereoRenderer {
  /**
   * Listeners are called in the order they were added; addBitmapListener skips duplicates.
   */
  private List<BitmapListener> bitmapListeners;

  public interface BitmapListener {
    void onBitmapCaptured(Bitmap bitmap);
  };

  protected Context context;
  protected Hashtable<String, Object> sourceParams;
  protected PanoramaController session;
  protected ModelRenderer activeRenderer;
  protected RendererFactory rendererFactory;

  protected String sourceId;

  protected int frameCount = 0;
  protected int viewWidth, viewHeight;
  /**
   * Copied from session.isDragging at construction; the subclass uses it to choose between
   * player-driven frames and the active renderer's own draw.
   */
  protected Boolean usePlayerFrames = false;

  /**
   * Renderer constructor.
   */
  public SourceRenderer(Context context,
      PanoramaController session) {
    Log.d("SourceRenderer", "Renderer init");

    this.context = context;
    this.session = session;
    // Read once here; later changes to the session's parameters or content type are not seen
    // through these fields.
    sourceParams = session.getProjectionParams();
    sourceId = session.getContentType();
    usePlayerFrames = session.isDragging();
    bitmapListeners = new ArrayList<BitmapListener>();
  }

  /**
   * What to do before draw.
   */
  @Override public void onDrawFrame(GL10 gl) {
    // Implemented in concrete subclasses
  }

  /**
   * What to do on surface changes.
   */
  @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
    // Implemented in concrete subclasses
  }

  /**
   * What to do on surface creation.
   */
  @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // Implemented in concrete subclasses
  }

  /**
   * URL and media size come from the session's playback controller; a 0x0 size is passed on
   * unchanged.
   */
  void captureStill(long capturePositionMs) {
    String srcUrl = session.getRenderer().getCurrentSourceUrl();
    int videoWidth = session.getRenderer().getVideoWidth();
    int videoHeight = session.getRenderer().getVideoHeight();
    OffscreenRenderThread orender = new OffscreenRenderThread(
        context, OffscreenRenderThread.Mode.TAKE_PHOTO);
    orender.setVideoUrl(srcUrl);
    orender.setSize(videoWidth, videoHeight);
    orender.setFilterType(activeRenderer.getFilterType());

    // The offscreen thread gets the calling thread's EGL context and the source texture, so this
    // must run on the GL thread that owns them.
    EGLContext eglContext = EGL14.eglGetCurrentContext();
    orender.setRenderContext(
      eglContext,
        activeRenderer.getSourceTextureId(),
      null,
      false,
      false);
    // Position in ms; the image path in the subclass passes 0.
    orender.setPositionMs(capturePositionMs);
    orender.start();
  }

  public void captureScreen() {
    // Uses the display's real size, not viewWidth and viewHeight, so the read covers the full
    // screen resolution.
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getRealSize(size);
    int width = size.x;
    int height = size.y;
    // 4 bytes per RGBA pixel; for example 1080x1920 needs 8,294,400 bytes.
    ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
    buf.order(ByteOrder.nativeOrder());
    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
    ModelRenderer.checkGlError("glReadPixels");
    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    setBitmapFromBuffer(buf, bmp);

    // Square mode keeps a height-sized square centred horizontally: for 1920x1080 the x offset is
    // 960-540=420. The width must be at least the height, or the offset is negative and
    // createBitmap throws IllegalArgumentException.
    if ("STILL_CAPTURE_MODE_SQUARE".equals(
        session.getRenderer().getStillCaptureOverlay().getStillCaptureMode())){
      // center square crop
      bmp = Bitmap.createBitmap(bmp, bmp.getWidth()/2 - bmp.getHeight()/2, 0, bmp.getHeight(),
          bmp.getHeight());
    }

    // Listeners run on the calling GL thread and all receive the same Bitmap instance.
    for (SourceRenderer.BitmapListener bl: bitmapListeners) {
      bl.onBitmapCaptured(bmp);
    }
  }

  public static void setBitmapFromBuffer(ByteBuffer buffer, Bitmap bin) {
    int width = bin.getWidth();
    int height = bin.getHeight();
    // The buffer must hold at least width*height ints; asIntBuffer reads them in the buffer's byte
    // order, which captureScreen sets to native. glReadPixels returns rows bottom-up, so setPixels
    // starts at the last row (index 8 for 4x3) with stride -width.
    int[] data = new int[width * height];
    buffer.asIntBuffer().get(data);
    // Swap red and blue channels
    for (int i = 0; i < data.length; i++) {
      // Keeps alpha and green and swaps bytes 0 and 2: on little-endian memory RGBA reads as
      // 0xAABBGGRR, and the swap gives the 0xAARRGGBB that ARGB_8888 expects. For example
      // 0xFF0000FF becomes 0xFFFF0000.
      int y = data[i] & 0xff00ff00;
      int x = (data[i] << 16) & 0xff0000;
      int z = (data[i] >> 16) & 0xff;
      data[i] = y|x|z;
    }
    // Rows are flipped vertically
    bin.setPixels(data, width*height - width, -width, 0, 0, width, height);
  }

  /**
   * Adding the same listener twice has no effect; contains uses equals.
   */
  public void addBitmapListener(BitmapListener listener) {
    if (!bitmapListeners.contains(listener)) {
      bitmapListeners.add(listener);
    }
  }

  /**
   * Removing a listener that was never added does nothing.
   */
  public void removeBitmapListener(BitmapListener listener) {
    if (bitmapListeners.contains(listener)) {
      bitmapListeners.remove(listener);
    }
  }

  @Override public void onDrawEye(Eye headTransform) {
      // Implemented in concrete subclasses
  }

  @Override public void onFinishFrame(Viewport eye) {

  }

  @Override public void onNewFrame(HeadTransform eye) {

  }

  @Override public void onRendererShutdown() {

  }
  @Override public void onSurfaceChanged(int width, int height) {

  }

  @Override public void onSurfaceCreated(EGLConfig config) {

  }

  public ModelRenderer getActiveRenderer() {
    return activeRenderer;
  }

  /**
   * The blind-spot renderer of the active renderer, or null.
   */
  public BlindSpotRenderer getBlindSpotRenderer() {
    return activeRenderer != null ? activeRenderer.getBlindSpotRenderer() : null;
  }

}
