/*
 * Runs the main map screen. On creation it checks the database version, asks about GPS, may show a
 * rating prompt, inflates the layout, and puts a map fragment in the left frame and, when the
 * layout has a separator, a route fragment in the right frame. In the split layout the separator's
 * visibility doubles as the full-screen flag: splitRatio sets the left frame's share, and the
 * state is saved under the "MapActivity" preferences. Configuration changes rebuild the layout at
 * once, or wait until onResume if the activity is paused. Touches show the map's zoom controls and
 * hide them again two seconds after release; back presses go through the drawer, then the map
 * fragment, then a press-twice-to-exit step.
 */
package com.velterio.skynav.ui.map;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Typefaces;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.billing.SelectProductActivity;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.ui.downloads.DownloadService;
import com.velterio.skynav.ui.downloads.UpdateNotificationActivity;
import com.velterio.skynav.ui.map.hud.TopDataFieldsView;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.routes.ActiveRouteFragment;
import com.velterio.skynav.ui.routes.ActiveRouteFragmentV2;

import java.io.File;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Months;

public class MapActivity extends NaviatorBaseFragmentActivity implements TopDataFieldsView.OnToggleListener {
   public Fragment currentFragment = null;
   /**
    * Null when the inflated layout has no separator view; isFullScreen treats that as full screen,
    * and several branches use it to tell the split layout apart.
    */
   View separator = null;
   private View leftFrame;
   View rightFrame;

   boolean sharedFlag = false;
   /**
    * Fraction of the container given to the left frame along the split axis. It starts at 0.6,
    * setupViews sets it to 0.5 when the display is not landscape, and the value then stays for
    * later updatePanelSizes calls.
    */
   float splitRatio = 0.6f;
   private TopDataFieldsView topDataFields;
   private DrawerLayout drawerLayout;
   private ActionBarDrawerToggle drawerToggle;
   private android.support.v7.app.ActionBarDrawerToggle drawerToggleV7;
   private Handler exitHandler = new Handler();
   /**
    * Posted by onBackPressed two seconds after the first back press that arms exit, and removed in
    * onDestroy.
    */
   private Runnable exitRunnable = new ClearNavFlagRunnable( this );			
   private final int fadeOutDelay = 2000; // milliseconds
   /**
    * Set in onPause and cleared in onResume; while true, onConfigurationChanged only sets
    * pendingLayoutRebuild instead of rebuilding views.
    */
   private boolean paused = false;
   private boolean pendingLayoutRebuild = false;
   /**
    * The newest configuration from onConfigurationChanged, handed to whichever drawer toggle
    * exists when the layout is rebuilt.
    */
   private Configuration lastConfiguration = null;
   /**
    * Posted by fadeOut after fadeOutDelay and cancelled by each ACTION_DOWN in dispatchTouchEvent.
    */
   private Runnable fadeOutRunnable = new ZoomControlsHider( this );
   Handler fadeHandler = new Handler();
   /**
    * Set when a back press goes unhandled with an empty back stack; the next back press with an
    * empty stack finishes the activity. LollipopDrawerToggle clears it when the drawer closes.
    */
   boolean backPressedOnce = false;
   
   private View.OnTouchListener separatorTouchListener = new SplitterTouchListener( this );
   
   public MapActivity() {}

   /**
    * Shows the rating dialog only if all four tests pass: network is up, the prompt was never
    * recorded as shown, more than nine whole months remain before subscription expiry, and a
    * random draw from 0..49 lands on 29. With expiry 11 months away the month test passes, and the
    * dialog then appears on about one call in fifty.
    */
   private void showRatePrompt() {

      UserComponent user = new UserComponent();
      // monthsBetween counts whole months from now to expiry, so an expiry in the past gives zero
      // or a negative count and fails the greater-than-nine test.
      Months months = Months.monthsBetween( new DateTime(), new DateTime( user.getSubscriptionExpiryDate( false ).getTime() ) );
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );        

      if( Application.getInstance().isNetworkConnected() && prefs.getBoolean( "ratePromptShown", false ) == false && months.getMonths() > 9 && new Random().nextInt( 50 ) == 29 ) {
         new AlertDialog.Builder( this )
         .setTitle( "We'd like to know what you think!" )
         .setMessage( "If you enjoy using Naviator, please take a moment to rate it. We truly appreciate your feedback!" )
         .setNegativeButton( "No Thanks", new RatePromptDismissListener( this, prefs ) )
         .setPositiveButton( "OK", new RateAppDialogListener( this, prefs ) )
         .setNeutralButton( "Ask Me Later", new NoOpDialogListener( this ) )
         .show();
      }
   }

   /**
    * Returns false after showing a dialog that cannot be cancelled and has no reject button;
    * onCreate then returns before any layout is set.
    */
   private boolean ensureDatabaseCurrent() {
      if( !Utility.checkDatabaseVersion() ) {
         // Prompt user to install latest database
         new ConfirmDialogFragment()
         .setTitle( "Database Update Available" )
         .setMessage( "This version of Naviator requires a newer database than the one present on your device.\n\nPlease download the latest Naviator Database." )
         .setOnDialogResultListener( new UpdatesConfirmListener( this ) )
         .setIsCancelable( false )
         .setHasRejectButton( false )
         .show( getFragmentManager(), null );
         return false;
      } else {
         return true;
      }
   }

   /**
    * No prompt when ADS-B is connected or when the device reports no GPS provider at all; the
    * dialog appears only when the provider exists but is switched off.
    */
   private void checkGpsEnabled() {
      if( ADSBDataManager.getInstance().isConnected() )
         return; // We don't care if we use ADS-B position

      LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
      LocationProvider locationProvider = locationManager.getProvider( LocationManager.GPS_PROVIDER );
      if( locationProvider != null ) {
         boolean enabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
         if( !enabled ) {
            new ConfirmDialogFragment()
            .setTitle( "GPS Disabled" )
            .setMessage( "The GPS is currently disabled. Would you like to enable it now?" )
            .setOnDialogResultListener( new LocationSettingsListener( this ) )
            .setIsCancelable( true )
            .show( getFragmentManager(), null );
         } 
      }
   }

   /**
    * Passing a null name with POP_BACK_STACK_INCLUSIVE pops every entry on the fragment back
    * stack; the pop is queued, not run right away.
    */
   final void clearBackStack() {
      FragmentTransaction transaction = getFragmentManager().beginTransaction();

      getFragmentManager().popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );

      transaction.commit();
   }

   /**
    * For each file id linked to this downloadable id, deletes the data record first and then the
    * file on disk if it exists.
    */
   final void deleteDownloadableFiles() {
      DownloadableData dd = DownloadableData.getInstance();
      for( Integer fileId : dd.getFileIdsFromDownloadableId( 162 ) ) {
         File file = dd.getDownloadableFile( fileId );
         dd.deleteRecord( fileId );
         if( file.exists() )
            file.delete();
      }
   }

   // ****************************************
   // * Generic Stuff
   // ****************************************
   final void updateFullScreenState() {
      // Because isFullScreen reads the separator's visibility, this branch flips the state: a
      // split view gets its separator and right frame hidden, and a full-screen view gets them
      // shown.
      if( !isFullScreen() ) {
         separator.setVisibility( View.GONE );
         rightFrame.setVisibility( View.GONE );
      } else {
         separator.setVisibility( View.VISIBLE );
         rightFrame.setVisibility( View.VISIBLE );
      }
      // Must come after the visibility change, since updatePanelSizes branches on isFullScreen.
      // invalidateOptionsMenu makes onPrepareOptionsMenu retitle the split-screen item.
      updatePanelSizes();
      invalidateOptionsMenu();

      SharedPreferences settings = getSharedPreferences( "MapActivity", 0 );
      SharedPreferences.Editor editor = settings.edit();
      // Saves the new state; setupViews reads it back from the same preferences file, defaulting
      // to true.
      editor.putBoolean( "isFullScreen", this.isFullScreen() );
      editor.apply();            
   }

   /**
    * Does nothing unless Utility reports a large screen. Otherwise it inflates the layout again,
    * rebinds the views and toolbar, and passes lastConfiguration to the drawer toggle. It then
    * detaches and reattaches the tagged fragments so their views are rebuilt inside the new
    * frames.
    */
   private void rebuildLargeScreenLayout() {
      if( !Utility.isLargeScreen( false ) )
         return;

      setContentView( R.layout.map_activity );
      setupViews();
      setupToolbarButtons();            
      
      if( drawerToggle != null ) { // ActionBar
         drawerToggle.onConfigurationChanged( lastConfiguration );
      }
      if( drawerToggleV7 != null ) { // Toolbar
         drawerToggleV7.onConfigurationChanged( lastConfiguration );
      }

      Fragment frag = getFragmentManager().findFragmentByTag( "left" );
      if( frag != null ) {
         // Detaching and then attaching in two transactions destroys the fragment's view and
         // creates it again in the newly inflated leftFrame, while the fragment instance and its
         // state are kept.
         getFragmentManager().beginTransaction().detach( frag ).commit();
         getFragmentManager().beginTransaction().attach( frag ).commit();      
      }
      // The right fragment is cycled only when the new layout has a separator, meaning a
      // rightFrame exists to receive it.
      if( separator != null ) {
         Fragment right = getFragmentManager().findFragmentByTag( "right" );
         if( right != null ) {
            getFragmentManager().beginTransaction().detach( right ).commit();   
            getFragmentManager().beginTransaction().attach( right ).commit();
         }
      }
      // Registered on each rebuild, with a new MapLayoutListener created each time.
      findViewById( android.R.id.content ).getViewTreeObserver().addOnGlobalLayoutListener( new MapLayoutListener( this ) );      
   }
   
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
   private void setupToolbarButtons() {
      // Returns when the current layout has no toolBar view; it is called from onResume and from
      // each layout rebuild.
      if( findViewById( R.id.toolBar ) == null )
         return;

      View toolbar = findViewById( R.id.toolBar );
      RelativeLayout tiLayout = (RelativeLayout) findViewById( R.id.btnToggleToolbar );
      // The local variable names differ from the view ids they are bound to; the ids decide which
      // toolbar button each listener below is attached to.
      final Button btnAddWaypoint = (Button) toolbar.findViewById( R.id.btnEditRoute );
      final Button btnSetAltimeter = (Button) toolbar.findViewById( R.id.btnNearest );
      final Button btnCharts = (Button) toolbar.findViewById( R.id.btnScratchPad );
      final Button btnMetarTaf = (Button) toolbar.findViewById( R.id.btnAltSetting );
      final Button btnNightMode = (Button) toolbar.findViewById( R.id.btnBrightness );
      final Button btnSketch = (Button) toolbar.findViewById( R.id.btnApproach );
      final Button btnVnav = (Button) toolbar.findViewById( R.id.btnVnav );
      final Button btnHsi = (Button) toolbar.findViewById( R.id.btnHsi );
      final Button btnPfd = (Button) toolbar.findViewById( R.id.btnPfd );
      final Button btnSkyGuard = (Button) toolbar.findViewById( R.id.btnSkyGuard );
      final Button btnSynVis = (Button) toolbar.findViewById( R.id.btnSynVis );
      final Button btnAutopilot = (Button) toolbar.findViewById( R.id.btnAutopilot );

      Typeface tf = Typefaces.getFontAwesome( this );
      btnAddWaypoint.setTypeface( tf );
      btnNightMode.setTypeface( tf );
      btnCharts.setTypeface( tf );      
      
      // These two ADS-B checks only make their buttons visible and never hide them, so the hidden
      // state comes from the layout, whereas the btnPfd visibility below follows AHRS availability
      // in both directions.
      if( ADSBDataManager.getInstance().isConnected() && ADSBDataManager.getInstance().isSkyGuard() ) {
         btnSkyGuard.setVisibility( View.VISIBLE );
      }
      btnPfd.setVisibility( AHRSManager.getInstance().isAvailable() ? View.VISIBLE : View.GONE );
      
      btnSkyGuard.setOnClickListener( new SkyGuardConfigClickListener( this ) );
      
      if( ADSBDataManager.getInstance().isConnected() && ADSBDataManager.getInstance().isiLevil() ) {
         btnAutopilot.setVisibility( View.VISIBLE );
      }
      btnAutopilot.setOnClickListener( new AutopilotToggleListener( this ) );

      TextView lblToggle = (TextView) tiLayout.findViewById( R.id.lblToggleIndicator );
      lblToggle.setTypeface( tf );
      tiLayout.setOnClickListener( new NavToggleListener( this ) );      
      btnAddWaypoint.setOnClickListener( new MapEditModeClickListener( this ) );
      ( (Button) toolbar.findViewById( R.id.btnQuickPlan ) ).setOnClickListener( new ActiveRouteClickListener( this ) ); 
      btnHsi.setOnClickListener( new HsiClickListener( this ) );
      btnPfd.setOnClickListener( new PfdToggleListener( this ) );
      btnSynVis.setOnClickListener( new SvFragmentClickListener( this ) );
      btnSketch.setOnClickListener( new AirportInfoClickListener( this ) );
      btnMetarTaf.setOnClickListener( new AltimeterClickListener( this ) );
      btnCharts.setOnClickListener( new ScratchPadClickListener( this ) );
      btnSetAltimeter.setOnClickListener( new NearestWaypointsClickListener( this ) );
      btnNightMode.setOnClickListener( new NightModeClickListener( this ) );
      btnVnav.setOnClickListener( new VnavClickListener( this ) );
   }
   
   @SuppressLint("CutPasteId")
   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   private void setupViews() {
      // Optional view: the toggle listener is attached only when the layout contains it, and
      // onDataFieldsToggled then resizes the panels.
      topDataFields = (TopDataFieldsView) findViewById( R.id.topDataFields );
      if( topDataFields != null) {
         topDataFields.setToggleListener( this );
      }
      
      drawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );
      
      // Before Lollipop a support-v4 toggle drives the framework action bar; from Lollipop on, the
      // layout's Toolbar becomes the action bar and a v7 toggle is used. Only one of the two
      // toggle fields is ever set, and later code checks them for null or picks one by SDK level.
      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
         drawerToggle = new NavDrawerToggle( this,
                 this,                  /* host Activity */
                 drawerLayout,                 /* DrawerLayout object */
                 R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
                 R.string.nav_drawer_open,
                 R.string.nav_drawer_close
         );
         drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
         drawerLayout.setDrawerListener( drawerToggle );
      } else {
         Toolbar toolbar = (Toolbar) findViewById( R.id.actiontoolbar );
         setActionBar( toolbar );
         drawerToggleV7 = new LollipopDrawerToggle(this,
                 drawerLayout,         /* DrawerLayout object */
                 R.string.nav_drawer_open,
                 R.string.nav_drawer_close
         );
         drawerToggleV7.setDrawerIndicatorEnabled(true);
         drawerLayout.setDrawerListener( drawerToggleV7 );        
      }
      
      drawerLayout.setFocusableInTouchMode( false );

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
      // The drawer opens on every view setup until navDrawerOpenedByUser is stored;
      // LollipopDrawerToggle.onDrawerOpened writes that flag.
      if( !prefs.getBoolean( "navDrawerOpenedByUser", false) ) {
         drawerLayout.openDrawer( Gravity.LEFT );
      }

      NavigationDrawer drawer = (NavigationDrawer) findViewById( R.id.left_drawer );
      drawer.setOnRenewSubscriptionListener( new RenewSubscriptionListener( this ) );
      drawer.setOnUpdatesAvailableListener( new DataUpdateAlertListener( this ) );
      
      // Enabling CHANGING makes the root LayoutTransition animate size changes of children, such
      // as the split panels resizing, and not only views being added or removed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         ViewGroup mContainer = (ViewGroup) findViewById(R.id.rootLayout);
         LayoutTransition transitioner = mContainer.getLayoutTransition();
         transitioner.enableTransitionType( LayoutTransition.CHANGING );
      }

      separator = findViewById( R.id.separator);
      leftFrame  = findViewById( R.id.leftFrame);
      rightFrame  = findViewById( R.id.rightFrame);

      // Only the split layout has a separator, so dragging, initial sizing and restoring the
      // full-screen state happen only there.
      if (separator != null) {
         separator.setOnTouchListener( separatorTouchListener );

         Display display = getWindowManager().getDefaultDisplay();
         Point dispSize = new Point();
         display.getSize( dispSize );
         int dispWidth = dispSize.x;
         int dispHeight = dispSize.y;
         FrameLayout frameLayout = (FrameLayout) findViewById( R.id.leftFrame);
         ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
         // In landscape the left frame takes splitRatio of the display width, for example 0.6 ×
         // 1920 = 1152 px. Otherwise the ratio becomes 0.5 of the height, for example 0.5 × 1920 =
         // 960 px.
         if( isLandscape() )
            params.width = (int) (splitRatio * dispWidth);
         else {
            splitRatio = 0.5f;
            params.height = (int) (splitRatio * dispHeight);
         }
         frameLayout.setLayoutParams(params);

         SharedPreferences settings = getSharedPreferences( MapActivity.class.getSimpleName(), 0 );
         // A stored or default true calls toggleFullScreen, which does its work 500 ms later
         // instead of during view setup.
         boolean fullScreen = settings.getBoolean( "isFullScreen", true );
         if( fullScreen )
            this.toggleFullScreen();
      }
   }

   /**
    * Compares the display size, not the configuration; a square display counts as not landscape.
    */
   final boolean isLandscape() {
      Display display = getWindowManager().getDefaultDisplay();
      Point dispSize = new Point();
      display.getSize( dispSize );
      return dispSize.x > dispSize.y;
   }

   /**
    * In full screen the left frame fills its parent. In split mode it takes splitRatio of
    * frameContainer's current size along the split axis, clamped so at least one separator
    * thickness remains on each side. Example: width 1000, separator 20, ratio 0.6 gives 600; ratio
    * 0.99 gives 990, which is clamped to 980.
    */
   private void updatePanelSizes() {
      if( isFullScreen() ){
         ViewGroup.LayoutParams params = leftFrame.getLayoutParams();
         params.width = ViewGroup.LayoutParams.MATCH_PARENT;
         params.height = ViewGroup.LayoutParams.MATCH_PARENT;
         leftFrame.setLayoutParams( params );

      }
      else {
         // getWidth and getHeight return 0 before frameContainer's first layout pass, which pushes
         // the result to the separator-size lower bound.
         int width = findViewById( R.id.frameContainer ).getWidth();
         int height = findViewById( R.id.frameContainer ).getHeight();

         ViewGroup.LayoutParams params = leftFrame.getLayoutParams();

         if( isLandscape() ) {       
            params.width = (int) (width * splitRatio);
            if( params.width > width - separator.getWidth() )
               params.width = width - separator.getWidth();
            else if( params.width < separator.getWidth() )
               params.width = separator.getWidth();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
         }
         else {
            params.height = (int) (height * splitRatio);
            if( params.height > height - separator.getHeight() )
               params.height = height - separator.getHeight();
            else if( params.height < separator.getHeight() )
               params.height = separator.getHeight();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
         }          
         leftFrame.setLayoutParams( params );
      }
   }
   
   @Override
   public boolean dispatchTouchEvent( MotionEvent e ) {
      // getAction is compared without masking, so extra fingers going down or up (pointer events)
      // match neither branch. The event always reaches super afterwards.
      if( e.getAction() == MotionEvent.ACTION_DOWN ) {
         // Removes any hide still pending from an earlier release, so the controls stay visible
         // while a finger is down.
         fadeHandler.removeCallbacks( fadeOutRunnable );
         this.fadeIn();
      }
      else if( e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL ) {
         this.fadeOut();
      }

      return super.dispatchTouchEvent( e );
   }

  public void fadeIn() {

      // Only a MapFragment in the "left" slot has zoom controls; any other fragment there is
      // ignored.
      Fragment mapFragment = getFragmentManager().findFragmentByTag("left");
      if (mapFragment instanceof MapFragment)
         ((MapFragment) mapFragment).setZoomControlsVisible( true );
   }

   public void fadeOut()
   {
       // Each release posts another copy of fadeOutRunnable; pending copies are removed only by
       // the next ACTION_DOWN.
       fadeHandler.postDelayed( fadeOutRunnable, fadeOutDelay );
   }

   public boolean isFullScreen() {
      // No separator, as in the phone layout, or a separator set to GONE both count as full
      // screen.
      return (separator == null || separator.getVisibility() == View.GONE);
   }

   @Override
   public void onBackPressed() {
      // The exit shortcut applies only while nothing is on the back stack; with entries present,
      // the presses below handle them first.
      if( backPressedOnce && getFragmentManager().getBackStackEntryCount() == 0 ) {
         this.finish();
         return;
      }

      boolean handled;

      // Order of handling: close an open drawer, else let a MapFragment consume the press, else
      // fall through to arming exit or the default back behaviour.
      if ( drawerLayout.isDrawerOpen( Gravity.LEFT ) ) {
         drawerLayout.closeDrawers();
         handled = true;
      }
      else if( getFragmentManager().findFragmentByTag( "left" ) instanceof MapFragment )
         handled = ((MapFragment) getFragmentManager().findFragmentByTag( "left" )).onBackPressed();
      else
         handled = false;

      // With nothing else to go back to, the first press arms exit, opens the drawer, shows a
      // toast and posts exitRunnable two seconds later.
      if( handled == false && getFragmentManager().getBackStackEntryCount() == 0 ) {
         backPressedOnce = true;

         drawerLayout.openDrawer( Gravity.LEFT );

         Toast.makeText( this, "Press BACK once more to exit Naviator", Toast.LENGTH_SHORT).show();
         exitHandler.postDelayed( exitRunnable, 2000 );
         handled = true;
      }

      if( !handled )
         super.onBackPressed();
   }

   @Override
   public void onConfigurationChanged( Configuration newConfig ) {
      // Stores the configuration for the drawer toggles. The rebuild waits for onResume while
      // paused because it replaces the content view and commits fragment transactions.
      super.onConfigurationChanged( newConfig );

      lastConfiguration = newConfig;
      if( !paused )
         rebuildLargeScreenLayout();
      else {
         Log.i( "SkyNav", "Path B" );
         pendingLayoutRebuild = true;
      }
   }

   @SuppressLint("NewApi")
   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );

      // When the database is out of date, only the update dialog is shown. setupViews never runs,
      // so the drawer and toggle fields stay null.
      if( !ensureDatabaseCurrent() )
         return;
      
      checkGpsEnabled();
      showRatePrompt();

      setContentView( R.layout.map_activity );
      setupViews();

      getActionBar().setDisplayHomeAsUpEnabled( true );
      getActionBar().setHomeButtonEnabled(true);
      getActionBar().setDisplayShowTitleEnabled(false);
      
      UserComponent user = new UserComponent();
      boolean trialExpiredOnceTrue = user.trialExpired();
      // finish() does not return control elsewhere, so the rest of onCreate still runs after the
      // renewal flow starts.
      if( trialExpiredOnceTrue ) {
         Toast.makeText( this, R.string.your_trial_period_has_expired, Toast.LENGTH_LONG ).show();

         renewSubscription( trialExpiredOnceTrue );
         this.finish();
      }
      
      ChartManager.initLocalCharts();      

      // Keep the display on
      getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
      String mapStyle = prefs.getString( "mapStyle", "MFD" );

      // Check whether the activity was recreated and there are fragments to restore
      if( getFragmentManager().findFragmentByTag( "left" ) == null ) {
         Fragment frag = MapFragment.newInstance();         
         getFragmentManager().beginTransaction().add( R.id.leftFrame, frag, "left" ).commit();
         ((MapFragment) frag).setGpsLocation( Application.getInstance().getLastLocation() );
      }
      // The route fragment goes into rightFrame only in the split layout, which is the only one
      // with a separator.
      if( separator != null && getFragmentManager().findFragmentByTag( "right" ) == null )
         getFragmentManager().beginTransaction().add( R.id.rightFrame, ActiveRouteFragmentV2.newInstance(), "right" ).commit();
   }

   
   @SuppressLint("NewApi")
   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {
      // The search setup is wrapped because a NoSuchMethodError from any of these SearchView calls
      // is swallowed, leaving search partly configured. The visible-password input variation,
      // combined with the no-suggestions flag, also stops keyboards from offering suggestions.
      super.onCreateOptionsMenu( menu );
      getMenuInflater().inflate( R.menu.map_activity, menu ); 

      // Associate searchable configuration with the SearchView
      try {
         SearchManager searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );
         if( menu.findItem( R.id.mnuSearch ) != null ) {
            SearchView searchView = (SearchView) menu.findItem( R.id.mnuSearch ).getActionView();
            if( searchView != null ) {
               searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
               searchView.setIconifiedByDefault( true );
               searchView.setFocusable( false );
               searchView.setFocusableInTouchMode( false );
               searchView.setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
            }
         }
      }
      catch( NoSuchMethodError e ) {}

      // This item is optional in the menu, whereas mnuRotateScreen below is used without a null
      // check.
      MenuItem mnuSplitScreen = menu.findItem( R.id.mnuSplitScreen );
      if( mnuSplitScreen != null )
         mnuSplitScreen.setTitle( isFullScreen() ? "Split Screen" : "Full Screen" );

      // Set the rotate screen menu item title
      MenuItem mnuRotateScreen = menu.findItem( R.id.mnuRotateScreen );
      // While the requested orientation follows the sensor, the item offers to lock; otherwise it
      // offers to unlock.
      mnuRotateScreen.setTitle( getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? "Lock Screen" : "Unlock Screen" );

      return true;
   }

   @Override
   public void onDataFieldsToggled() {
      // Called by TopDataFieldsView when its fields are toggled; the frame sizes are recomputed
      // from the container's current size.
      updatePanelSizes();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // Removes a pending exit reset so it cannot run after the activity is destroyed.
      if( exitHandler != null )
         exitHandler.removeCallbacks( exitRunnable );
   }

   @Override
   protected void onNewIntent( Intent intent ) {
      // Replaces the stored intent so the next onResume's IntentActionHandler acts on the new one.
      setIntent( intent );
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item ) { 
      // The drawer toggles handle the home button first; a true result means the drawer was
      // toggled and the menu switch is skipped.
      if( drawerToggle != null && drawerToggle.onOptionsItemSelected( item ) ) {
         return true; // Handled
      }
      
      if( drawerToggleV7 != null && drawerToggleV7.onOptionsItemSelected( item ) ) {
         return true; // Handled
      }
      
      boolean handled = true;
      switch( item.getItemId() ) {
         case R.id.mnuRotateScreen:
            // Works out the fixed orientation that matches how the device is held now, from the
            // display rotation and the natural orientation. Example: a natural-portrait phone at
            // ROTATION_90 gives LANDSCAPE, while a natural-landscape device at ROTATION_90 gives
            // REVERSE_PORTRAIT.
            int curOrientation = getRequestedOrientation();
            int newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

            int naturalOrientation = Utility.getNaturalScreenOrientation( this );
            // Calculate the next orientation mode 
            if( Surface.ROTATION_0 == rotation ) {
               if( naturalOrientation == Configuration.ORIENTATION_PORTRAIT )
                  newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
               else
                  newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if( Surface.ROTATION_90 == rotation ) {
               if( naturalOrientation == Configuration.ORIENTATION_PORTRAIT )
                  newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
               else
                  newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if( Surface.ROTATION_180 == rotation ) {
               if( naturalOrientation == Configuration.ORIENTATION_PORTRAIT )
                  newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
               else
                  newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if( Surface.ROTATION_270 == rotation ) {
               if( naturalOrientation == Configuration.ORIENTATION_PORTRAIT )
                  newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
               else
                  newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
               newOrientation = rotation;
            }

            // Check if the screen is currently in sensor mode or not and select the next mode accordingly
            if( curOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ) {
               item.setTitle( "Unlock Screen" );
            } else {
               item.setTitle( "Lock Screen" );
               newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            }

            setRequestedOrientation( newOrientation );  
            break;
         case R.id.mnuSearch:
            onSearchRequested();
            break;
         // toggleFullScreen does its work after a 500 ms delay, and the title here is read at
         // once.
         case R.id.mnuSplitScreen:
            this.toggleFullScreen();
            item.setTitle( isFullScreen() ? "Split Screen" : "Full Screen" );
            break;
         case R.id.mnuActiveRoute:
            // Without a separator, the route opens in its own activity. In the split layout, full
            // screen is left first and the right frame gets an ActiveRouteFragment with a fade,
            // under the same "right" tag.
            if( separator == null ) { // Not in large-screen mode
               startActivity( new Intent( this, ActiveRouteActivity.class ) );
            } else {
               if( this.isFullScreen() )
                  this.toggleFullScreen();
               FragmentTransaction transaction = getFragmentManager().beginTransaction();
               transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );                
               transaction.replace( R.id.rightFrame, ActiveRouteFragment.newInstance(), "right" );            
               transaction.commit();
            }
            break;
         default:
            handled = false;
            break;
      }

      return handled;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Marks the activity as paused so onConfigurationChanged defers the layout rebuild until
      // onResume.
      paused = true;
   }

   @Override
   protected void onPostCreate( Bundle savedInstanceState ) {
      super.onPostCreate( savedInstanceState );

      try {
         // Picks the toggle with the same SDK test setupViews used. Exceptions are printed instead
         // of thrown, for example when onCreate returned before setupViews and neither toggle
         // exists.
         if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            drawerToggle.syncState();
         else
            drawerToggleV7.syncState();
      } catch( Exception e ) {
         e.printStackTrace();
      }
   }

   @Override
   public boolean onPrepareOptionsMenu( Menu menu ) {
      // Runs again after each invalidateOptionsMenu, for example from updateFullScreenState, so
      // the split-screen title follows the current visibility.
      MenuItem mnuSplitScreen = menu.findItem( R.id.mnuSplitScreen );
      if( mnuSplitScreen != null )
         mnuSplitScreen.setTitle( isFullScreen() ? "Split Screen" : "Full Screen" );

      return super.onPrepareOptionsMenu( menu );
   }

   @Override
   protected void onResume() {
      super.onResume();

      Intent intent = this.getIntent();      
      // The activity finishes at once when the application's uid equals the empty string.
      if( Application.getInstance().uid.equals("") ) {
         finish();
         return;
      }

      // While a download service is running, the update notification screen takes over and this
      // activity finishes before any toolbar or intent handling.
      if( DownloadService.getService() != null && DownloadService.isServiceRunning() ) {
         startActivity( new Intent( this, UpdateNotificationActivity.class ) );
         finish();
         return;
      }

      this.setupToolbarButtons();

      IntentActionHandler actionHandler = new IntentActionHandler( this, intent );
      // Posting delays intent handling until the current resume has finished and runs it on the
      // main thread.
      new Handler().post( actionHandler );
      paused = false;
      
      // Applies a rebuild that was deferred by onConfigurationChanged while paused, using the
      // configuration stored in lastConfiguration.
      if( this.pendingLayoutRebuild ) {
         rebuildLargeScreenLayout();
         pendingLayoutRebuild = false;
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
   }
   
   @Override
   protected void onStop() {
      super.onStop();
   }

   protected void renewSubscription( boolean exit ) {
      // Without a network, it shows a toast and finishes only when exit is true. With a network,
      // it opens product selection and this activity is left running.
      if( !Application.getInstance().isNetworkConnected() ) {
         Toast.makeText( this, "Renewing your Naviator subscription requires an internet connection.", Toast.LENGTH_LONG ).show();
         if( exit )
            this.finish();
         return;
      }
      Intent intent = new Intent( this, SelectProductActivity.class );
      startActivity( intent );
   }

   public void toggleFullScreen() {
      // The back stack is cleared first. The update runs 500 ms later on fadeHandler, the same
      // handler fadeOut uses; removeCallbacks there only removes fadeOutRunnable.
      this.clearBackStack();
      fadeHandler.postDelayed( new MapActivityUpdateRunnable( this ), 500 );
   }
   
   /**
    * An inner class so it can reach backPressedOnce and MapActivity.this. Closing the drawer
    * cancels a pending exit, and opening it stores navDrawerOpenedByUser. onDrawerOpened also
    * fires when code opens the drawer, such as in setupViews and onBackPressed.
    */
   public class LollipopDrawerToggle extends android.support.v7.app.ActionBarDrawerToggle {
      public LollipopDrawerToggle( Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes,
                           int closeDrawerContentDescRes ) {
         super( activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes );
      }

      @Override
      public void onDrawerClosed( View drawerView ) {
         super.onDrawerClosed( drawerView );
         backPressedOnce = false;
      }

      @Override
      public void onDrawerOpened( View drawerView ) {
         super.onDrawerOpened( drawerView );
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( MapActivity.this );
         SharedPreferences.Editor ed = prefs.edit();
         ed.putBoolean( "navDrawerOpenedByUser", true );
         ed.apply();
      }

      
   }   
}
