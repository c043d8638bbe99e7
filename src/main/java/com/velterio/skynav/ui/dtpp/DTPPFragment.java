/*
 * Shows one terminal procedure chart image in a PinchImageView, chosen by the record id in the
 * intent given to newInstance. Android calls onCreate, onCreateView and onActivityCreated in that
 * order, so the speed unit preference is read first, the views including imgView are found next,
 * and only then is the record's PNG loaded and geo-referencing set. On large screens inside
 * ViewDTPPActivity an opened sliding drawer shows flight info, fed by posting updateTask to
 * handler; elsewhere the drawer is hidden.
 */
package com.velterio.skynav.ui.dtpp;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Typefaces;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DTPPData;
import com.velterio.skynav.entities.LocationData;

public class DTPPFragment extends Fragment {
  TextView txtAltitude;
  TextView txtAccuracy;
  TextView txtTrack;
  TextView txtGroundspeed;

  /**
   * Read in onCreateView and onActivityCreated; when null, no chart is loaded and the fullscreen
   * button is hidden.
   */
  public Intent intent;

  /**
   * Bound to the thread that constructs the fragment; updateTask is first posted to it from
   * onCreateView.
   */
  Handler handler = new Handler();
  private Runnable updateTask = new FlightInfoUpdateRunnable(this);

  PinchImageView imgView;

  /**
   * KNOTS when the "units" preference is "kts" or unset, MILES_PER_HOUR for any other value.
   */
  LocationData.SpeedUnits units;

  public static Fragment newInstance(Intent intent) {
    DTPPFragment f = new DTPPFragment();
    f.intent = intent;
    return f;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (intent != null) {
      // -1 marks an absent "id" extra; any negative id shows a toast and leaves the image empty.
      final int id = intent.getIntExtra("id", -1);

      if (id < 0) {
        String msg = "Unable to load the chart!";
        Toast.makeText(this.getActivity(), msg, Toast.LENGTH_LONG).show();
        return;
      }

      final String cycle = DTPPData.getInstance().getCycle();
      final DTPPData.DtppRecord dtppRecord =
          DTPPData.getInstance().getRecordById(id);
      // Example: cycle C and pdfName "X1.PDF" give dataDir/dtpp/C/X1.png; replace is
      // case-sensitive, so a lower-case ".pdf" suffix is kept.
      final String filename =
          Application.getInstance().dataDir
              + "/dtpp/"
              + cycle
              + "/"
              + dtppRecord.pdfName.replace(".PDF", ".png");

      setBitmap(filename);

      UserComponent user = new UserComponent();
      // Charts named "FG ..." depend on the flight guide entitlement and every other chart on
      // geo-referenced plates, e.g. a user with flight guide only gets true for "FG X" and false
      // for any other name.
      boolean geoRef =
          (dtppRecord.chartName.startsWith("FG ") && user.hasFlightGuide())
              || (!dtppRecord.chartName.startsWith("FG ") && user
                  .hasGeoRefPlates());

      imgView.setGeoRefEnabled(geoRef);
      imgView.setDtppMetadata(dtppRecord);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without this, onCreateOptionsMenu is not called for the fragment.
    setHasOptionsMenu(true);

    SharedPreferences settings =
        PreferenceManager.getDefaultSharedPreferences(Application
            .getInstance());
    String units = settings.getString("units", "kts");
    this.units =
        units.equals("kts") ? LocationData.SpeedUnits.KNOTS
            : LocationData.SpeedUnits.MILES_PER_HOUR;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.dtpp_fragment, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dtpp_fragment, null);

    // The drawer is used only when both hold; it starts open.
    if (Utility.isLargeScreen(false)
        && this.getActivity() instanceof ViewDTPPActivity) {
      TextView lblToggleIndicator =
          (TextView) view.findViewById(R.id.lblToggleIndicator);
      lblToggleIndicator.setTypeface(Typefaces.getFontAwesome(this
          .getActivity()));
      SlidingDrawer d =
          (SlidingDrawer) view.findViewById(R.id.drawer);
      d.setVisibility(View.VISIBLE);
      d.open();

      // Flight info updates start only on this branch.
      handler.post(updateTask);

      d.setOnDrawerCloseListener(new DrawerClosedListener(this));
      d.setOnDrawerOpenListener(new DrawerOpenedListener(this));
    } else {
      view.findViewById(R.id.drawer).setVisibility(View.GONE);
    }

    imgView = (PinchImageView) view.findViewById(R.id.imageView);
    txtAltitude = (TextView) view.findViewById(R.id.txtAltitude);
    txtAccuracy = (TextView) view.findViewById(R.id.txtAccuracy);
    txtTrack = (TextView) view.findViewById(R.id.txtTrack);
    txtGroundspeed = (TextView) view.findViewById(R.id.txtGroundspeed);

    if (intent != null) {
      // Defaults to false, so the button shows only when the caller asks for it.
      boolean showFullscreen =
          intent.getBooleanExtra("showFullscreenButton", false);
      view.findViewById(R.id.btnFullscreen).setVisibility(
          showFullscreen ? View.VISIBLE : View.GONE);
    } else {
      view.findViewById(R.id.btnFullscreen).setVisibility(View.GONE);
    }

    int bkColor = 0xffececec;
    view.findViewById(R.id.btnFullscreen).setBackgroundColor(bkColor);
    view.findViewById(R.id.btnFullscreen).setOnClickListener(
        new OpenChartClickListener(this));

    SharedPreferences settings =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Both preferences must be set; night mode alone leaves the background unchanged.
    if (settings.getBoolean("enableNightMode", false)
        && settings.getBoolean("invertApproachPlates", false)) {
      view.setBackgroundColor(Color.BLACK);
    }

    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    item.getItemId();

    // Returning false leaves every item to the activity or other fragments.
    return false;
  }

  /**
   * Decodes the PNG into imgView, retrying once after a failure, then applies the night mode and
   * breadcrumb preferences; a second failure only shows a toast.
   */
  public void setBitmap(String filename) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // RGB_565 uses 2 bytes per pixel instead of 4, so a 1000 x 1500 plate needs 3,000,000 bytes
    // rather than 6,000,000, at the cost of transparency.
    opts.inPreferredConfig = Bitmap.Config.RGB_565;
    Bitmap bm = null;

    try {
      // decodeFile returns null for an absent or undecodable file and throws OutOfMemoryError when
      // the bitmap does not fit; both lead to the retry.
      bm = BitmapFactory.decodeFile(filename, opts);
    } catch (OutOfMemoryError ex) {
      Log.e("SkyNav", ex.toString());
      ex.printStackTrace();

      bm = null;
      // System.gc only requests a collection, giving the retry a chance at freed memory.
      System.gc();
    }

    // retry once if the first decode failed
    if (bm == null) {
      try {
        bm = BitmapFactory.decodeFile(filename, opts);
      } catch (OutOfMemoryError ex) {
        Log.e("SkyNav", ex.toString());
        ex.printStackTrace();

        bm = null;
        System.gc();
      }
    }

    if (bm != null) {
      imgView.setImageBitmap(bm);

      SharedPreferences settings =
          PreferenceManager.getDefaultSharedPreferences(getActivity());
      boolean nightMode =
          settings.getBoolean("enableNightMode", false)
              && settings.getBoolean("invertApproachPlates", false);

      imgView.setNightMode(nightMode);

      final boolean breadcrumbs =
          settings.getBoolean("layer_showBreadcrumbs", true);

      imgView.setBreadCrumbs(breadcrumbs);

      // ResetZoomRunnable runs about 50 ms later on a new Handler bound to the calling thread's
      // looper.
      new Handler().postDelayed(new ResetZoomRunnable(this), 50);
    } else {
      Toast.makeText(this.getActivity(),
          "There was an error loading the approach plate", Toast.LENGTH_LONG)
          .show();
    }
  }

  public void setDtppMetadata(DTPPData.DtppRecord metadata) {
    // This and setGeoRefEnabled forward to imgView, so they work only after onCreateView has set
    // it.
    imgView.setDtppMetadata(metadata);
  }

  public void temp() {
    // Changes the rotation on the record object imgView holds.
    imgView.dtppRecord.rotation = 0f;
  }

  public void setGeoRefEnabled(boolean geoRefEnabled) {
    imgView.setGeoRefEnabled(geoRefEnabled);
  }
}
