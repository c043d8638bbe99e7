/*
 * Hosts the synthetic-vision OpenGL ES 2.0 surface and turns touch input into camera changes on
 * its SynVisRenderer. During setup it picks an EGL config, preferring a 24-bit depth buffer and
 * optional 4x multisampling, and caps the renderer's draw distance when only 16 bits are
 * available. Touch events go first to the multitouch controller, whose pinch scale becomes a
 * field-of-view change held between 10 and 45. Single-pointer events also go to a gesture
 * detector, whose horizontal scroll turns the view left or right until the finger lifts. User
 * settings and position updates pass straight through to the renderer.
 */
package com.velterio.skynav.ui.synvis;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velterio.skynav.entities.Airport;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.metalev.multitouch.controller.MultiTouchController;

public class SynVisView extends GLSurfaceView implements MultiTouchController.MultiTouchObjectCanvas<Object>,
      GestureDetector.OnGestureListener {
   private static final double LOG2E = 1 / Math.log(2);

   /**
    * Chooses the EGL config when GLSurfaceView sets up its surface, and records in
    * hasDepth24Buffer which depth size it got.
    */
   private class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
      /**
       * Reads one attribute of a config, returning ifNotFound when the query fails.
       */
      private int getConfigAttribute(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int ifNotFound) {
         int[] value = new int[1];
         return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : ifNotFound;
      }

      @Override
      public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
         int[] value = new int[1];
         int[] requiredAttribs = new int[] {
            EGL10.EGL_RED_SIZE, 5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5,
            EGL10.EGL_DEPTH_SIZE, 24,
            EGL10.EGL_RENDERABLE_TYPE, 4,
            EGL10.EGL_NONE
         };

         int[] optAttribs;
         // Multisampling appends four values to the required list. The copy has 15 slots and the
         // 11 required values fill slots 0-10. Slots 10-14 then overwrite the old terminator with
         // sample buffers 1, samples 4 and a new EGL_NONE.
         if (multisample) {
            optAttribs = new int[requiredAttribs.length + 4];
            System.arraycopy(requiredAttribs, 0, optAttribs, 0, requiredAttribs.length);
            optAttribs[optAttribs.length - 5] = EGL10.EGL_SAMPLE_BUFFERS;
            optAttribs[optAttribs.length - 4] = 1;
            optAttribs[optAttribs.length - 3] = EGL10.EGL_SAMPLES;
            optAttribs[optAttribs.length - 2] = 4;
            optAttribs[optAttribs.length - 1] = EGL10.EGL_NONE;
         } else {
            optAttribs = requiredAttribs;
         }

         // With a null array and size 0, this call only writes the number of matching configs into
         // value[0], so the array below can be sized exactly.
         if (!egl.eglChooseConfig(display, optAttribs, null, 0, value)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
         }

         int numConfigs = value[0];
         // The fallback list replaces both arrays, so multisampling is dropped as well and
         // hasDepth24Buffer stays false.
         if (numConfigs <= 0) {
            // try without 24-bit depth buffer
            optAttribs = requiredAttribs = new int[]{
               EGL10.EGL_RED_SIZE, 5,
               EGL10.EGL_GREEN_SIZE, 6,
               EGL10.EGL_BLUE_SIZE, 5,
               EGL10.EGL_DEPTH_SIZE, 16,
               EGL10.EGL_RENDERABLE_TYPE, 4,
               EGL10.EGL_NONE
            };

            if (!egl.eglChooseConfig(display, optAttribs, null, 0, value)) {
               throw new IllegalArgumentException("2nd eglChooseConfig failed");
            }

            numConfigs = value[0];
         } else {
            hasDepth24Buffer = true;
         }

         EGLConfig[] configs = new EGLConfig[numConfigs];
         if (!egl.eglChooseConfig(display, optAttribs, configs, numConfigs, value)) {
            throw new IllegalArgumentException("data eglChooseConfig failed");
         }

         // Pick the first config with exactly 5 bits of red
         int best = -1;
         // EGL sizes are minimums, so a match may carry more than 5 red bits; the loop takes the
         // first config with exactly 5, in the order EGL returned them.
         for (int i = 0; i < configs.length; i++) {
            if (getConfigAttribute(egl, display, configs[i], EGL10.EGL_RED_SIZE, 0) == 5) {
               best = i;
               break;
            }
         }

         // If no config has exactly 5 bits, the first match is used; if there were no matches at
         // all, configs is empty and the null check below throws instead.
         if (best == -1) {
            Log.e("SkyNav", "Did not find sane config, using first");
            best = 0;
         }

         EGLConfig config = configs.length > 0 ? configs[best] : null;
         if (config == null) {
            throw new IllegalArgumentException("No config chosen");
         }

         // The draw distance passed on comes from the last updateUserSettings call and replaces
         // the 200000 set in initialize. With 16-bit depth it is limited to 50000, so a setting of
         // 120000 becomes 50000 while 30000 is kept.
         Log.e("SkyNav", "24-bit depth buffer? " + hasDepth24Buffer);
         // cap the draw distance if we fell back to a 16-bit depth buffer
         renderer.setMaxDrawDistance(hasDepth24Buffer ? maxDrawDistance : Math.min(50000, maxDrawDistance));

         return config;
      }
   }

   /**
    * Receives the zoom factor relative to the widest view, 45 divided by the current FOV: 1 at FOV
    * 45 and 3 at FOV 15.
    */
   public interface OnZoomChangedListener {
      public void onZoomChanged(float zoomLevel);
   }

   private boolean drawGridLines;
   private boolean highQualityWater;
   /**
    * Read only by the config chooser, not forwarded to the renderer.
    */
   private boolean multisample;
   private boolean useMagneticHeading;
   private boolean showAirportLabels;
   /**
    * Read by the config chooser when the EGL config is picked, and also passed to the renderer on
    * each settings update.
    */
   private int maxDrawDistance;

   /**
    * Must be set through setFragment before getAirportsForDrawing is called.
    */
   SVFragment fragment = null;
   private boolean hasDepth24Buffer = false;
   /**
    * Wall-clock time of the last multitouch scale step; onScroll ignores scrolls for 500 ms after
    * it.
    */
   private long lastMultiTouchTime = 0;

   private SynVisRenderer renderer;
   private GestureDetector gestureDetector;
   private MultiTouchController<Object> touchController;
   private OnZoomChangedListener zoomListener = null;

   private float baseFov; // The FOV at the beginning of a multitouch event.
   private float scale; // The scale (zoom) for the current multitouch event.

   public SynVisView(Context context) {
      super(context);
      initialize(context);
   }

   public SynVisView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initialize(context);
   }

   private void initialize(Context context) {
      // The config chooser has to be installed before setRenderer, as GLSurfaceView requires. The
      // renderer then starts with terrain warnings on and a 200000 draw distance.
      setEGLContextClientVersion(2);
      setEGLConfigChooser(new EglConfigChooser());

      renderer = new SynVisRenderer(context, this);
      setRenderer(renderer);
      renderer.enableTerrainWarnings(true);
      renderer.setMaxDrawDistance(200000);
      touchController = new MultiTouchController<Object>(this);
      gestureDetector = new GestureDetector(getContext(), this);
   }

   /**
    * Zooming in narrows the FOV and is allowed while it is above 10; canZoomOut allows widening
    * while it is below 45.
    */
   protected boolean canZoomIn() {
      return renderer.getFov() > 10;
   }

   protected boolean canZoomOut() {
      return renderer.getFov() < 45;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      // onTouchEvent here always returns false, so the superclass claims an event only when
      // another handler consumes it. Otherwise the event is handled below and reported as
      // consumed.
      if (super.dispatchTouchEvent(ev)) {
         return true;
      }

      // Lifting the finger resets the scroll-driven look rotation, so looking around lasts only
      // while dragging.
      if (ev.getAction() == MotionEvent.ACTION_UP) {
         renderer.clearLookRotation();
      }

      touchController.onTouchEvent(ev);
      // Every event feeds the multitouch controller, but only single-pointer events reach the
      // gesture detector, so two-finger motion is not read as a scroll.
      if (ev.getPointerCount() == 1) {
         gestureDetector.onTouchEvent(ev);
      }
      return true;
   }

   public void enableObstacles(boolean enabled) {
      renderer.enableObstacles(enabled);
   }

   public void enableTerrainWarnings(boolean enabled) {
      renderer.enableTerrainWarnings(enabled);
   }


   public List<Airport> getAirportsForDrawing() {
      return fragment.getAirportsForDrawing();
   }

   /**
    * Called by the controller when a gesture starts. The view itself is the only draggable object,
    * and the FOV saved here is the base that every scale step multiplies.
    */
   @Override public Object getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
      // If we start scaling, store the initial FOV.
      baseFov = renderer.getFov();
      return this;
   }

   public float getFps() {
      return renderer.getFramesPerSecond();
   }

   public float[] getLookatVector() {
      return renderer.getLookatVector();
   }

   /**
    * Reports the inverse of the current scale, matching the inversion in setPositionAndScale, so
    * the controller continues from the zoom already applied.
    */
   @Override public void getPositionAndScale(Object obj, MultiTouchController.PositionAndScale objPosAndScaleOut) {
      objPosAndScaleOut.set(0, 0, true, 1/scale, false, 0, 0, false, 0);
   }

   public float[] getProjectionMatrix() {
      return renderer.getProjectionMatrix();
   }

   public float[] getViewMatrix() {
      return renderer.getViewMatrix();
   }

   public double[] getViewPosition() {
      return renderer.getViewPosition();
   }

   @Override
   public boolean onDown(MotionEvent e) {
      return false;
   }

   @Override
   public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
      return false;
   }

   @Override
   public void onLongPress(MotionEvent e) {
   }

   /**
    * Called any time the OpenGL render cycle wants to queue some redraw work.
    */
   public void onRender() {
      ((Activity)getContext()).runOnUiThread(new SynVisRenderRunnable(this));
   }

   @Override
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Prevent scroll from interrupting a scale gesture
      if (System.currentTimeMillis() - lastMultiTouchTime < 500) {
         return false;
      }

      // The horizontal drag since the gesture began is clamped to 350 pixels each way and mapped
      // linearly to at most 180. Dragging right 350 gives +180, and dragging left 175 gives -90.
      float totalDiff = Math.min(Math.max(-350, e1.getX() - e2.getX()), 350);
      renderer.setLookRotation(-totalDiff/350 * 180);

      return true;
   }

   @Override
   public void onShowPress(MotionEvent e) {
   }

   @Override
   public boolean onSingleTapUp(MotionEvent e) {
      return false;
   }

   @Override
   public boolean onTouchEvent(MotionEvent e) {
      return false;
   }

   /**
    * Resets scale at the start of a gesture, before getPositionAndScale is asked for it.
    */
   @Override public void selectObject(Object obj, MultiTouchController.PointInfo touchPoint) {
      scale = 1;
   }

   /**
    * Sets the containing fragment.
    */
   public void setFragment(SVFragment fragment) {
      this.fragment = fragment;
   }

   /**
    * Sets an OnZoomChangedListener to receive zoom change events.
    */
   public void setOnZoomChangedListener(OnZoomChangedListener listener) {
      zoomListener = listener;
   }

   public void setPosition(double lat, double lon, float altitudeAGL, float heading, float pitch, float bank) {
      renderer.setPosition(lat, lon, altitudeAGL, heading, pitch, bank);
   }

   @Override public boolean setPositionAndScale(Object obj, MultiTouchController.PositionAndScale scaleAndPos,
                                               MultiTouchController.PointInfo touchPoint) {
      // The controller's scale grows as the fingers spread, and inverting it makes spreading
      // shrink the FOV. For example, with baseFov 40 a scale of 2 gives zoom 0.5 and FOV 20.
      float zoom = 1/scaleAndPos.getScale();

      // At a limit the zoom is pinned so that baseFov times zoom lands exactly on it. With baseFov
      // 30 and the FOV already at 10, zoom becomes 1/3 and the FOV stays 10.
      if (zoom < 1 && !canZoomIn()) {
         zoom = 10/baseFov;
      }

      if (zoom > 1 && !canZoomOut()) {
         zoom = 45/baseFov;
      }

      // A real pinch cancels any look rotation, so the check below lets the zoom through.
      if (touchPoint.isMultiTouch()) {
         // Store this to suppress scroll gestures which tend to interfere with scaling
         lastMultiTouchTime = System.currentTimeMillis();
         renderer.setLookRotation(0);
      }

      // While the view is turned by a scroll, scale steps are rejected and scale keeps its
      // previous value.
      if (renderer.getLookRotation() == 0) {
         scale = zoom;
         float fov = baseFov * scale;
         renderer.setFov(fov);
         if (zoomListener != null) {
            zoomListener.onZoomChanged(1/(renderer.getFov()/45));
         }
         return true;
      }

      return false;
   }

   /**
    * Update user settings.
    */
   public void updateUserSettings(boolean drawGridLines, boolean highQualityWater, boolean multisample,
                                  boolean useMagneticHeading, boolean showAirportLabels, int maxDrawDistance) {
      this.drawGridLines = drawGridLines;
      this.highQualityWater = highQualityWater;
      this.multisample = multisample;
      this.useMagneticHeading = useMagneticHeading;
      this.showAirportLabels = showAirportLabels;
      this.maxDrawDistance = maxDrawDistance;

      renderer.setDrawGridLines(this.drawGridLines);
      renderer.setHighQualityWater(this.highQualityWater);
      renderer.setMaxDrawDistance(this.maxDrawDistance);
      renderer.setShowAirportLabels(this.showAirportLabels);
      renderer.setUseMagneticHeading(this.useMagneticHeading);
   }
}
