/*
 * Turns touch gestures on the HSI into course and heading-bug changes through HsiView's static
 * fields. A double tap near the OBS knob or the heading-bug knob opens the matching input dialog.
 * A drag starting near either knob adds a vertical-distance amount to the value captured at
 * touch-down. onDown must run before onScroll in each gesture so the change is measured from that
 * gesture's start.
 */
package com.velterio.skynav.ui.hsi;

import android.view.GestureDetector;
import android.view.MotionEvent;

class HsiGestureListener extends GestureDetector.SimpleOnGestureListener {

  /**
   * Course and heading as they were at the last touch-down, the base that each scroll step adds
   * its total drag to.
   */
  private float startHdg = 0, startCrs = 0;
  final HsiView hsiView;

  HsiGestureListener(HsiView hsiView) {
    this.hsiView = hsiView;
  }

  @Override
  public boolean onDoubleTap(MotionEvent e) {
    // The OBS knob is tested first, so when both knobs lie within circleRadius of the tap, the
    // course dialog wins.
    double distance = hsiView.getDistance(hsiView.obsPoint.x, hsiView.obsPoint.y, e.getX(), e.getY());

    if (distance < hsiView.circleRadius) {
      hsiView.getUserInputCrs();
      return true;
    } else {
      distance = hsiView.getDistance(hsiView.bugPoint.x, hsiView.bugPoint.y, e.getX(), e.getY());

      if (distance < hsiView.circleRadius) {
        hsiView.getUserInputHdg();
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // Records both values at touch-down because onScroll uses the total offset from the first
    // event rather than per-step deltas.
    startCrs = HsiView.course;
    startHdg = HsiView.headingBug;
    return true;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    // Upward drag is positive: the first event's y minus the current y.
    float dy = e1.getY() - e2.getY();
    dy = dy / hsiView.density;
    dy = dy / 1000;
    // Pixels become dp, then 1000 dp map to 90 degrees; e.g. 200 px up at density 2 is 100 dp,
    // giving 9 degrees.
    dy = dy * 90;

    double distance = hsiView.getDistance(hsiView.obsPoint.x, hsiView.obsPoint.y, e1.getX(), e1.getY());

    // The drag hit zone reaches 50 dp beyond circleRadius, wider than the double-tap zone.
    if (distance < hsiView.circleRadius + (hsiView.density * 50)) {
      HsiView.course = startCrs + dy;
      HsiView.course = HsiView.course % 360;
      // Wraps negatives back into 0..360; e.g. a start of 5 with a 9 degree downward drag gives
      // -4, which becomes 356.
      if (HsiView.course < 0)
        HsiView.course += 360;
      return true;
    } else {
      distance = hsiView.getDistance(hsiView.bugPoint.x, hsiView.bugPoint.y, e1.getX(), e1.getY());
      if (distance < hsiView.circleRadius + (hsiView.density * 50)) {
        HsiView.headingBug = startHdg + dy;
        HsiView.headingBug = HsiView.headingBug % 360;
        if (HsiView.headingBug < 0)
          HsiView.headingBug += 360;
        return true;
      }
    }
    return false;
  }
}
