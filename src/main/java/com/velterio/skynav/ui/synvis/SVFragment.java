/*
 * Hosts the synthetic-vision screen: a SynVisView that renders the scene, a PfdView overlay and an
 * AirportLabelsView on top. onCreate removes the fragment when the terrain directory is missing or
 * empty; otherwise it shows the disclaimer unless that is hidden. onCreateView finds and links the
 * three views and applies stored settings. Between onResume and onPause the fragment listens for
 * locations and turns each one into a setPosition call. onSynVisRender pushes the frame rate into
 * the PFD and redraws it.
 */
package com.velterio.skynav.ui.synvis;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.LocationListener;
import com.velterio.skynav.R;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.LocationData;

import java.io.File;
import java.util.List;

@TargetApi(14)
public class SVFragment extends Fragment implements LocationListener
{
	SynVisView mGLView;
	private PfdView mPfdView;
	private final boolean SHOW_FPS = true;
	/**
	 * Chooses AHRS yaw over GPS bearing for heading; read from preferences in initUserSettings.
	 */
	private boolean mUseMagneticHeading = false;
	private View mView;
	private AirportLabelsView mAirportLabelsView;

	private void initUserSettings()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean enableMSAA = preferences.getBoolean("svMSAA", false);
		boolean enableGridLines = preferences.getBoolean("svGridLines", true);
		boolean enableAirportLabels = preferences.getBoolean("svAirportLabels", true);
		mUseMagneticHeading = preferences.getBoolean("svUseMagneticHeading", false);
		boolean enableHighQualityWater = preferences.getBoolean("svHighQualityWater", false);
		// Draw distance is at least 15 and defaults to 80, and it is passed times 1852, the
		// nautical-mile factor, so 80 becomes 148160.
		int drawDistance = Math.max(15, preferences.getInt("svDrawDistance", 80));
		boolean showFps = preferences.getBoolean("svFps", false);

		// The airport-labels setting goes to both the GL view and the labels view, keeping them in
		// step.
		mGLView.updateUserSettings(enableGridLines, enableHighQualityWater, enableMSAA, mUseMagneticHeading, enableAirportLabels, drawDistance * 1852);
		mAirportLabelsView.setAirportsEnabled(enableAirportLabels);
		mPfdView.setUseMagneticHeading(mUseMagneticHeading);
		mPfdView.setShowFps(showFps);
	}

	public static Fragment newInstance()
	{
		return new SVFragment();
	}

	private void showDisclaimer()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Warning");
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setMessage(R.string.disclaimer_synvis)
				.setCancelable(false)
				.setNegativeButton("Go Back", new CloseFragmentListener(this))
				.setPositiveButton("I Understand", new HideDisclaimerListener(this))
				.show();
	}
	
	public List<Airport> getAirportsForDrawing() {
		return mAirportLabelsView.getAirportsForDrawing();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		File terrainDir = new File(Application.getInstance().dataDir, "/terrain");
		boolean showStupidMessageInsteadOfCrashing = false;

		// A missing terrain directory and an empty one both set the flag and show a toast.
		if (!terrainDir.exists() || terrainDir.list().length == 0)
		{
			showStupidMessageInsteadOfCrashing = true;
			Toast.makeText(getActivity(), "No terrain data has been downloaded", Toast.LENGTH_LONG).show();
		}

		if (showStupidMessageInsteadOfCrashing)
		{
			// Removes this fragment and pops the back stack, then returns before the disclaimer
			// and options menu are set up.
			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			ft.remove(this);
			ft.commit();
			fm.popBackStack();

			return;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The disclaimer shows on each creation until the 3d_HideDisclaimer preference is true.
		if (!preferences.getBoolean("3d_HideDisclaimer", false))
		{
			showDisclaimer();
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.synvis, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.synvis_fragment, null);
		mView = view;

		mGLView = (SynVisView) view.findViewById(R.id.synvis);
		// Back-reference for the GL view, cleared again in onDetach.
		mGLView.setFragment(this);

		mPfdView = (PfdView) view.findViewById(R.id.pfd);

		boolean displayIAS = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("mnuIAS", false);
		boolean displayPressureAlt = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("mnuPressureAlt", false);
		mPfdView.setDisplayIAS(displayIAS);
		mPfdView.setDisplayPressureAlt(displayPressureAlt);

		mAirportLabelsView = (AirportLabelsView) view.findViewById(R.id.aptLabels);
		// Must happen before the labels view draws, since its onDraw reads this view's matrices.
		mAirportLabelsView.setSynVisView(mGLView);

		// Runs only after all three views are found, since it configures each of them.
		initUserSettings();

		final TextView lblZoom = (TextView) view.findViewById(R.id.lblZoom);
		lblZoom.setVisibility(View.GONE);
		mGLView.setOnZoomChangedListener(new ZoomLabelListener(this, lblZoom));

		Switch switchTerrainWarnings = (Switch) view.findViewById(R.id.switchTerrainWarnings);
		Switch switchObstacles = (Switch) view.findViewById(R.id.switchObstacles);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Terrain warnings default to off and obstacles to on.
		boolean enableTerrainWarnings = preferences.getBoolean("3d_enableTerrainWarnings", false);
		switchTerrainWarnings.setChecked(enableTerrainWarnings);
		mGLView.enableTerrainWarnings(enableTerrainWarnings);

		boolean enableObstacles = preferences.getBoolean("3d_enableObstacles", true);
		switchObstacles.setChecked(enableObstacles);
		mGLView.enableObstacles(enableObstacles);

		// Listeners are attached only after both switches got their stored state, so the
		// setChecked calls above do not fire them.
		switchTerrainWarnings.setOnCheckedChangeListener(new TerrainWarningsCheckListener(this, preferences));
		switchObstacles.setOnCheckedChangeListener(new ObstaclesCheckListener(this, preferences));

		return view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		mGLView.setFragment(null);
	}

	@Override
	public void onLocationChanged(LocationData locationData)
	{
		float yawRate = 0;

		// With magnetic heading on, heading is always the AHRS yaw; otherwise it starts at 0 and
		// becomes the GPS bearing above 1.5 m/s.
		float heading = mUseMagneticHeading ? AHRSManager.getInstance().getYaw() : 0.0f;

		// Yaw rate is used only above 24 m/s, e.g. at 10 m/s without magnetic heading the bearing
		// is used with yaw rate 0.
		if (locationData.speedMetersPerSecond > 24.0f)
		{
			yawRate = locationData.yawRate;
		}
		if (locationData.speedMetersPerSecond > 1.5)
		{
			if (!mUseMagneticHeading)
				heading = locationData.location.getBearing();
		}

		mGLView.setPosition(locationData.latitude, locationData.longitude, (float) locationData.altitude, locationData.groundElevation, heading, yawRate);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.mnuCalibrateAhrs:
				AHRSManager.getInstance().calibrateLevelAttitude(getActivity());
				return true;
			// Each toggle flips the item, applies it to the PFD and stores it under the key
			// onCreateView reads at start; commit writes synchronously.
			case R.id.mnuPressureAlt:
				item.setChecked(!item.isChecked());
				mPfdView.setDisplayPressureAlt(item.isChecked());
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mnuPressureAlt", item.isChecked()).commit();
				return true;
			case R.id.mnuIAS:
				item.setChecked(!item.isChecked());
				mPfdView.setDisplayIAS(item.isChecked());
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mnuIAS", item.isChecked()).commit();
				return true;
		}
		// Unhandled items return false so other handlers can process them.
		return false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops location updates while paused; onResume adds the listener back.
		Application.getInstance().removeLocationListener(this);
		// GLSurfaceView's render thread pauses only when told.
		mGLView.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// mPfdView is set only in onCreateView, so it can still be null here.
		if (mPfdView != null)
		{
			menu.findItem(R.id.mnuPressureAlt).setChecked(mPfdView.getDisplayPressureAlt());
			menu.findItem(R.id.mnuIAS).setChecked(mPfdView.getDisplayIAS());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Application.getInstance().addLocationListener(this);
		mGLView.onResume();
	}

	/**
	 * Copies the GL view's frame rate into the PFD, then refreshes and redraws it.
	 */
	public void onSynVisRender()
	{
		mPfdView.setFps(mGLView.getFps());
		mPfdView.update();
		mPfdView.invalidate();
	}
}
