/*
 * Draws a transparent layer over the map. It shows status text for weather data age, the ADS-B and
 * XRX receivers, autopilot and attribution. Outside EFB mode it also draws the HUD and a
 * vertical-profile bar, plus a no-GPS icon when the fix is stale, and a traffic alert window can
 * appear in the bottom-left corner. Other code pushes receiver and weather state in through
 * setters into volatile fields that onDraw reads, and setMapView must be called before the first
 * draw because onDraw dereferences mapView. Touches go through a GestureDetector: onDown claims
 * only the four corner squares and the alert window, and onLongPress then either dismisses the
 * alert or opens a field picker for that corner. Each draw schedules redrawRunnable again 100 ms
 * later until the view is detached.
 */
package com.velterio.skynav.ui.map.hud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficRenderer;
import com.velterio.skynav.traffic.TrafficTarget;
import com.velterio.skynav.ui.map.MapView2;
import com.velterio.skynav.ui.map.overlays.OverlayFactory;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;

public class HudView extends View implements GestureDetector.OnGestureListener {
    /**
     * Renders the HUD data, which is drawn only when EFB mode is off.
     */
    HUDRenderer hudRenderer = new HUDRenderer(getContext());
    /**
     * Screen density scale, used to turn dp sizes into pixels for the text rows and the 75 dp
     * corner touch squares.
     */
    private final float density;
    /**
     * Physical pixels per inch, used with ydpi to size the no-GPS icon in inches whatever the
     * screen.
     */
    private final float xdpi;
    private final float ydpi;
    private final Paint routeEditPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint trafficPaint = new Paint();
    private final Paint vnavPaint = new Paint();
    private final Bitmap aircraftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.acft_icon);
    private final GestureDetector gestureDetector;
    private Bitmap noGpsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.nogps);
    MapView2 mapView;
    /**
     * These fields are written through the setters and read in onDraw, so they are volatile to
     * make updates visible to the drawing thread without locking.
     */
    private volatile DateTime radarTimestamp;
    private volatile DateTime satelliteTimestamp;
    private volatile boolean adsbConnected = false;
    private volatile boolean adsbHeartbeatStatus = false;
    private volatile boolean adsbUplinkStatus = false;
    private volatile boolean autopilotEnabled = false;
    private volatile boolean xrxConnected = false;
    private volatile boolean xrxHeartbeatStatus = false;
    /**
     * Set by a long press inside the alert window and cleared in onDraw once the alert is over, so
     * a later alert is shown again.
     */
    private volatile boolean trafficAlertDismissed = false;

    private Handler handler = new Handler();
    /**
     * Rescheduled at the end of every onDraw and removed in onDetachedFromWindow.
     */
    private Runnable redrawRunnable = new InvalidateRunnable(this);

    // -------------------------------------------------- Constructors ------------------------------------------------

    @SuppressLint("NewApi")
    public HudView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, this);
        // Long press must stay enabled because corner field selection and alert dismissal happen
        // only in onLongPress.
        gestureDetector.setIsLongpressEnabled(true);

        density = context.getResources().getDisplayMetrics().density;
        xdpi = context.getResources().getDisplayMetrics().xdpi;
        ydpi = context.getResources().getDisplayMetrics().ydpi;

        vnavPaint.setColor(0xFF4D47F5);
        vnavPaint.setAntiAlias(true);
        vnavPaint.setStyle(Paint.Style.STROKE);
        // Thick blue stroke used for the vertical-profile bar and its two edge markers.
        vnavPaint.setStrokeWidth(15.0f);

        // Double taps go to a separate listener that is given this view.
        gestureDetector.setOnDoubleTapListener(new CornerTapListener(this));
    }

    /**
     * Corner index is 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right, matching the
     * order checked in onLongPress.
     */
    private void showFieldPicker(int corner) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Pick a Field Type");

        // The choice from the hudItems array is handled by a listener that is told which corner it
        // is for.
        builder.setItems(R.array.hudItems, new CornerItemClickListener(this, corner));

        builder.create().show();
    }

    // ------------------------------------------------------ Drawing -------------------------------------------------

    private void drawVnavIndicator(Canvas canvas) {
        // Assumes an active route exists; the route supplies the time to the profile, the altitude
        // gap and the profile error.
        long timeTillProfile = Application.getInstance().getActiveRoute().getTimeTillVnavProfile();

        // The bar shows only when the time to the profile is under 60000 and the altitude gap
        // exceeds 152.4 in either direction.
        if (timeTillProfile < 60000 && Math.abs(Application.getInstance().getActiveRoute().getVnavAltitudeDifference()) > 152.4f) {
            float indicatorRange = getHeight()/4;
            // A profile error of 500 moves the bar through its full range. With an 800 px tall
            // view the range is 200 px, so each unit is 0.4 px and an error of 100 lifts the bar
            // 40 px, to y 360.
            float pitchPixels = indicatorRange/500.0f;
            float nudge = -Application.getInstance().getActiveRoute().getVnavProfileError() * pitchPixels;

            // Clamps the offset to a quarter of the height above or below center so the bar stays
            // on screen.
            nudge = Math.max(-1.0f*indicatorRange, nudge);
            nudge = Math.min(indicatorRange, nudge);

            float centerY = getHeight()/2 + nudge;

            canvas.drawLine(35, centerY, getWidth()-35, centerY, vnavPaint);
            // Short stubs at both edges stay fixed at mid-height, giving a reference to compare
            // the moving bar against.
            canvas.drawLine(0, getHeight()/2, 35, getHeight()/2, vnavPaint);
            canvas.drawLine(getWidth()-35, getHeight()/2, getWidth(), getHeight()/2, vnavPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        // The default dispatch runs first, and the gesture detector sees the event only if that
        // did not consume it.
        if (super.dispatchTouchEvent(event)) {
            return true;
        }

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        return false;
    }

    public void drawTrafficAlertWindow(Canvas canvas) {
        Paint paint = trafficPaint;

        int windowSize = 300;

        int height = canvas.getHeight();
        // Works out to height minus 150, the middle of the 300 px square at the bottom left; for a
        // 1000 px tall canvas it is 850.
        int centerY = (height - 300) + (height - (height - 300))/2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        paint.setAntiAlias(false);
        canvas.drawRect(0, height - windowSize, windowSize, height, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        paint.setTextSize(20.0f);
        paint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        // The title is centered horizontally and drawn 20 px below the top of the window.
        canvas.drawText("!!! TRAFFIC ALERT !!!", windowSize/2 - ((int)paint.measureText("!!! TRAFFIC ALERT !!!"))/2, height - windowSize + 20, paint);

        canvas.save();
        // The clip keeps the range rings and targets inside the window, and the outer restore at
        // the end removes it.
        canvas.clipRect(0, height - windowSize, windowSize, height);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2.0f);
        // trafficPaint is the same object as paint, so the dashes apply to both circles; the
        // effect is cleared afterwards so it does not carry into later draws.
        paint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0));
        canvas.drawCircle(windowSize/2, centerY, 75.0f, trafficPaint);
        // The rings sit at 75 and 150 px, the same scale used for targets below, so the inner ring
        // marks one mile and the outer ring two.
        canvas.drawCircle(windowSize/2, centerY, 150.0f, trafficPaint);
        paint.setPathEffect(null);

        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        canvas.drawBitmap(aircraftIcon, windowSize/2 - aircraftIcon.getWidth()/2, centerY - aircraftIcon.getHeight()/2, paint);

        // Draw traffic
        List<TrafficTarget> targets = TrafficManager.getInstance().getTargets();
        // Assumes a last location is available; its true track minus magnetic track gives the
        // variation added to each target bearing.
        LocationData lastLocation = Application.getInstance().getLastLocation();
        int magVar = (int)(lastLocation.trueTrack - lastLocation.magTrack);

        for (TrafficTarget target : targets){
            // Turns the target bearing into one relative to the map track. With bearing 30,
            // variation 5 and track 20 the target is drawn 15 degrees right of up, and a negative
            // result is wrapped by adding 360.
            float bearing = target.bearing + magVar - mapView.getTrack();
            if (bearing < 0.0f) {
                bearing += 360.0f;
            }

            // Moves 75 px upward per mile, so a target 2 miles away lands on the outer ring.
            float verticalTransform = -75.0f * target.rangeMiles;
            canvas.save();
            canvas.translate(windowSize/2, centerY);
            canvas.rotate(bearing);
            canvas.translate(0, verticalTransform);
            // Rotating to the bearing, moving out along it and rotating back puts the target in
            // place while its icon stays upright.
            canvas.rotate(-bearing);

            TrafficRenderer.renderTraffic(canvas, target, false, false, null);

            canvas.restore();
        }
        canvas.restore();
    }

    public boolean isShowingTrafficAlert() {
        // True while the traffic manager reports an alert that has not been dismissed with a long
        // press.
        return (TrafficManager.getInstance().trafficAlert() && !trafficAlertDismissed);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending redraw stops the repeating schedule once the view leaves the
        // window.
        handler.removeCallbacks(redrawRunnable);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Each corner square is 75 dp on a side.
        int touchableArea = (int) (75f * density);
        int height = getHeight();

        // While an undismissed alert is showing, the down event inside the 300 px alert window at
        // the bottom left is claimed, so the detector can report a long press there.
        if (!trafficAlertDismissed && TrafficManager.getInstance().trafficAlert() && event.getX() < 300 && event.getY() < height) {
            if (event.getY() > height - 300) {
                return true;
            }
        }

        // Only the four corner squares are claimed; returning false elsewhere lets the touch
        // sequence go to the map below.
        if (x < touchableArea && y < touchableArea) {
            return true;
        } else if (x > getWidth() - touchableArea && y < touchableArea) {
            return true;
        } else if (x < touchableArea && y > getHeight() - touchableArea) {
            return true;
        } else if (x > getWidth() - touchableArea && y > getHeight() - touchableArea) {
            return true;
        }

        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Don't even try drawing if the mapview isn't initialized yet
        if (mapView.getLocation() == null) {
            return;
        }

        // In EFB mode the HUD, the profile bar, the no-GPS icon and showing the follow button are
        // all skipped.
        boolean efbMode = Application.getInstance().isEfbMode();

        // A translucent red border marks route-editing mode.
        if (mapView.isRouteEditingEnabled()) {
            routeEditPaint.setStyle(Paint.Style.STROKE);
            routeEditPaint.setStrokeWidth(20.0f);
            routeEditPaint.setColor(0xAAFF0000);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), routeEditPaint);
        }

        // Draw the overlay text for various stuff
        textPaint.setAntiAlias(true);
        // The paint is reset on every draw because the attribution text below changes its size and
        // typeface.
        textPaint.setColor(0xFF000000);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(15.0f * density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        if (mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.NEXRAD)) {
            // If we have radar and the overlay is displaying, tell us how old the data is.
            if (radarTimestamp != null) {
                // The age is the number of whole minutes between the timestamp and the current UTC
                // time.
                canvas.drawText(String.format("RADAR: %d MIN OLD", Minutes.minutesBetween(radarTimestamp, new DateTime(DateTimeZone.UTC)).getMinutes()), 15, 90.0f*density, textPaint);
            } else {
                // Radar is enabled but no radar timestamp is available yet.
                canvas.drawText("RADAR: NOT VALID", 15, 90.0f*density, textPaint);
            }
        }

        // If we have satellite weather and the overlay is displaying, tell us how old the data is.
        if (mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.IR_SATELLITE)) {
            if (satelliteTimestamp != null) {
                canvas.drawText(String.format("SAT: %d MIN OLD", Minutes.minutesBetween(satelliteTimestamp, new DateTime(DateTimeZone.UTC)).getMinutes()), 15, 110.0f*density, textPaint);
            }
        }

        // If an ADS-B receiver is connected, draw the connection info
        if (adsbConnected) {
            if (adsbHeartbeatStatus) {
                if (adsbUplinkStatus) {
                    // Green means OK, orange means the heartbeat is fine but the uplink is not,
                    // and red means the heartbeat is missing.
                    textPaint.setColor(0xFF00FF00);
                    canvas.drawText("ADS-B: OK", 15, 130.0f*density, textPaint);
                } else {
                    textPaint.setColor(0xFFFF7F00);
                    canvas.drawText("ADS-B: UPLINK WARN", 15, 130.0f*density, textPaint);
                }
            } else {
                textPaint.setColor(0xFFFF0000);
                canvas.drawText("ADS-B: ERROR", 15, 130.0f*density, textPaint);
            }
        }

        if (xrxConnected) {
            if (xrxHeartbeatStatus) {
                textPaint.setColor(0xFF00FF00);
                // XRX status is right-aligned 10 px from the right edge, on the same row as the
                // radar line.
                canvas.drawText("XRX: OK", getWidth() - textPaint.measureText("XRX: OK") - 10, 90.0f*density, textPaint);
            } else {
                textPaint.setColor(0xFFFF0000);
                canvas.drawText("XRX: WARN", getWidth() - textPaint.measureText("XRX: WARN") - 10, 90.0f*density, textPaint);
            }
        }

        if (autopilotEnabled) {
            textPaint.setColor(0xFF000000);
            canvas.drawText("A/P ON", 15, 150.0f*density, textPaint);
        }

        // Add attribution text for an attached base map
        if (mapView.getOverlayFactory().isOverlayEnabled(OverlayFactory.MapLayer.BASE_MAP)) {
            textPaint.setColor(0xFF000000);
            // Uses a fixed 15 px size, not scaled by density, and is drawn at the bottom right 10
            // px above the edge.
            textPaint.setTextSize(15.0f);
            textPaint.setTypeface(Typeface.DEFAULT);
            canvas.drawText("Base map data ©OpenStreetMap contributors", getWidth() - textPaint.measureText("Base map data ©OpenStreetMap contributors"), getHeight() - 10, textPaint);
        }

        if (!efbMode) {
            // Draw HUD data
            hudRenderer.DrawHud(canvas, getWidth(), getHeight());

            // Draw the vnav indicator on top of the HUD
            drawVnavIndicator(canvas);
        }

        // Display the traffic alert window, if applicable, or clear the dismissed callout if no alert anymore
        if (trafficAlertDismissed && !TrafficManager.getInstance().trafficAlert()) {
            // Once the alert ends the dismissed flag is cleared so that the next alert shows its
            // window.
            trafficAlertDismissed = false;
        }

        // Assumes the parent contains the follow button. It is hidden while the alert window is
        // drawn and shown again otherwise, outside EFB mode.
        Button follow = (Button)((View)getParent()).findViewById(R.id.btnFollow);

        if (TrafficManager.getInstance().trafficAlert() && !trafficAlertDismissed) {
            drawTrafficAlertWindow(canvas);
            // Visibility changes are posted to the button rather than made in the middle of
            // drawing.
            follow.post(new HideButtonRunnable(this, follow));
        } else if (!efbMode) {
            follow.post(new ShowButtonRunnable(this, follow));
        }

        // The fix counts as current when its system time is less than 10000 ms old.
        boolean haveGps = (System.currentTimeMillis() - mapView.getLocation().systemTime) < 10000;

        // Tell user when the gps location is no longer valid.
        if (!efbMode && !haveGps && Application.getInstance().gpsProviderExists()) {
            float aspectRatio = (float)noGpsIcon.getWidth()/(float)noGpsIcon.getHeight();

            // The icon is 0.75 inch tall with its width kept to its aspect ratio, placed 0.5 inch
            // from the top and centered. At 320 dpi and a 1.5 ratio it is 360 by 240 px, starting
            // 160 px down.
            int width = (int)(aspectRatio * 0.75f * xdpi);
            int height = (int)(0.75f * ydpi);
            int top = (int)(0.5f * ydpi);
            Rect destinationRect = new Rect((getWidth()/2) - width/2, top, (getWidth()/2) + width/2, top + height);

            canvas.drawBitmap(noGpsIcon, null, destinationRect, null);
        }

        // Each draw schedules the next one 100 ms later, giving a continuous refresh while the
        // view is attached.
        handler.postDelayed(redrawRunnable, 100);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    /*
     * Long-pressing a corner brings up the data field selector
     */
    @Override
    public void onLongPress(MotionEvent event) {
        // Ignores the long press unless the finger went down at least one second before.
        if (System.currentTimeMillis() - 1000L < event.getDownTime()) {
            return;
        }

        if (Application.getInstance().isEfbMode()) {
            return;
        }

        float x = event.getX();
        float y = event.getY();

        boolean longPressed = false;
        int touchableArea = (int) (75f * density);
        int height = getHeight();

        // A long press inside the alert window dismisses the alert and opens no picker.
        if (!trafficAlertDismissed && TrafficManager.getInstance().trafficAlert() && event.getX() < 300 && event.getY() < height
                && event.getY() > height - 300) {
            trafficAlertDismissed = true;
            longPressed = false;
        } else if (x < touchableArea && y < touchableArea) {
            showFieldPicker(0);
            longPressed = true;
        } else if (x > getWidth() - touchableArea && y < touchableArea) {
            showFieldPicker(1);
            longPressed = true;
        } else if (x < touchableArea && y > getHeight() - touchableArea) {
            showFieldPicker(2);
            longPressed = true;
        } else if (x > getWidth() - touchableArea && y > getHeight() - touchableArea) {
            showFieldPicker(3);
            longPressed = true;
        }

        // Only a corner selection turns off the tip that single taps show.
        if (longPressed) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            prefs.edit().putBoolean("showCornerDataTip", false).apply();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Intentionally left blank
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // Shows the long-tap tip on every single tap until a corner has been long-pressed once;
        // returning false leaves the tap unconsumed.
        if (!Application.getInstance().isEfbMode() && prefs.getBoolean("showCornerDataTip", true)) {
            Toast.makeText(this.getContext(), "Tip: long-tap to change the type of data displayed here", Toast.LENGTH_LONG).show();
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector gets first look, and events it does not claim fall back to normal
        // View handling.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void setAdsbConnected(boolean adsbConnected) {
        this.adsbConnected = adsbConnected;
    }

    public void setAdsbHeartbeatStatus(boolean adsbHeartbeatStatus) {
        this.adsbHeartbeatStatus = adsbHeartbeatStatus;
    }

    public void setAdsbUplinkStatus(boolean adsbUplinkStatus) {
        this.adsbUplinkStatus = adsbUplinkStatus;
    }

    public void setAutopilotEnabled(boolean autopilotEnabled) {
        this.autopilotEnabled = autopilotEnabled;
    }

    public void setMapView(MapView2 mapView) {
        this.mapView = mapView;
    }

    public void setRadarTimestamp(DateTime radarTimestamp) {
        this.radarTimestamp = radarTimestamp;
    }

    public void setSatelliteTimestamp(DateTime satelliteTimestamp) {
        this.satelliteTimestamp = satelliteTimestamp;
    }

    public void setXrxConnected(boolean xrxConnected) {
        this.xrxConnected = xrxConnected;
    }

    public void setXrxHeartbeatStatus(boolean xrxHeartbeatStatus) {
        this.xrxHeartbeatStatus = xrxHeartbeatStatus;
    }
}
