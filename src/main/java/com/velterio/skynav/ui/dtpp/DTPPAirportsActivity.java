/*
 * Lists the airports of one state that have terminal procedure charts and tints each row by
 * whether every chart PDF for that airport appears in the current cycle's loaded file list.
 * startCycleLoad creates cycleLatch and starts LoadAirportChartsRunnable on a new thread. Each row
 * without a cached color starts an AirportStatusTask, which waits on that latch, binary-searches
 * sortedPdfNames and stores its color in colorByIdent. Tapping a row opens the airport's detail
 * screen, and the context item with id 0 downloads all of that airport's charts.
 */
package com.velterio.skynav.ui.dtpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.CustomTitleListActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.data.DTPPData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class DTPPAirportsActivity extends CustomTitleListActivity {
  /**
   * Opened in onCreate after the trial check and closed in onDestroy; it stays null when the
   * activity finishes early.
   */
  private SQLiteDatabase database;

  /**
   * Columns are _id, airport_name, faa_ident in that order, so getView reads the name at index 1
   * and the ident at index 2.
   */
  private Cursor airportCursor;
  private Cursor selectedCursor;
  private DTPPData data = DTPPData.getInstance();
  /**
   * Filter value for the airport query, taken from the "stateCode" extra.
   */
  private String stateCode;

  /**
   * Must be sorted in the order ChartNameComparator defines, because Arrays.binarySearch gives
   * undefined results on an array sorted any other way; status tasks read it only after cycleLatch
   * opens.
   */
  String[] sortedPdfNames;
  /**
   * Created with a count of one; every AirportStatusTask blocks on it until it is counted down.
   */
  CountDownLatch cycleLatch;
  /**
   * Row background colors keyed by FAA ident, so later getView calls for the same airport reuse
   * the result instead of starting another task.
   */
  HashMap<String, Integer> colorByIdent = new HashMap<String, Integer>();

  /**
   * onCreate calls this before setting the adapter, so any status task a row starts finds a
   * non-null latch.
   */
  final void startCycleLoad() {
    cycleLatch = new CountDownLatch(1);
    String cycle = DTPPData.getInstance().getCycle();
    new Thread(new LoadAirportChartsRunnable(this, cycle)).start();
  }

  /**
   * Plugs an AlphabetIndexer into the list so fast scroll can jump by the first letter of
   * airport_name.
   */
  final class AirportListAdapter extends SimpleCursorAdapter implements
      SectionIndexer {
    AlphabetIndexer indexer;

    public AirportListAdapter(Context context, int layout, Cursor cursor,
        String[] from, int[] to) {
      super(context, layout, cursor, from, to);
      // AlphabetIndexer needs the cursor sorted on the indexed column, which ORDER BY airport_name
      // provides; the alphabet makes section 0 a space and sections 1 to 26 the letters, so
      // "BAKER" falls in section 2.
      indexer = new AlphabetIndexer(cursor,
          airportCursor.getColumnIndex("airport_name"),
          " ABCDEFGHIJKLMNOPQRSTUVWXYZ");

    }

    @Override
    public int getPositionForSection(int section) {
      return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
      return indexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
      return indexer.getSections();
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled, so a reused convertView may still carry another airport's text, color
      // and tag; each is reset below.
      if (convertView == null) {
        convertView =
            LayoutInflater.from(DTPPAirportsActivity.this).inflate(
                android.R.layout.simple_list_item_1, parent, false);
      }

      // Moves the shared cursor to this row before reading its columns.
      airportCursor.moveToPosition(position);
      String ident = airportCursor.getString(2);
      // Records which position the row currently shows, so a finished task can tell whether the
      // row was reused meanwhile.
      convertView.setTag(position);

      // Keeps the row transparent until its own status is known, hiding a color left from an
      // earlier use.
      convertView.setBackgroundColor(Color.TRANSPARENT);

      TextView textView =
          (TextView) convertView.findViewById(android.R.id.text1);
      textView.setText(airportCursor.getString(1));

      Integer color = colorByIdent.get(ident);
      if (color == null) {
        // calculate color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets the
          // visible rows wait on the latch and check in parallel.
          new AirportStatusTask(position, convertView, ident)
              .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
          new AirportStatusTask(position, convertView, ident).execute();
        }

      } else {
        // use calculated color
        convertView.setBackgroundColor(color);
      }

      return convertView;

    }
  }

  /**
   * Computes one airport's row color on a worker thread and applies it on the UI thread.
   */
  class AirportStatusTask extends AsyncTask<Void, Void, Integer> {
    private int position;
    private View row;
    private String ident;

    public AirportStatusTask(int position, View row, String ident) {
      super();
      this.position = position;
      this.ident = ident;
      this.row = row;
    }

    /**
     * Returns false at the first pdf_name for the ident that is absent from sortedPdfNames; an
     * ident with no rows yields true.
     */
    private boolean allPdfsPresent(String ident) {
      boolean result = true;
      // Opens its own readable database on the worker thread and closes it before returning.
      SQLiteDatabase database = DTPPData.getReadableDatabase();
      String query =
          "SELECT pdf_name FROM dtpp WHERE faa_ident = ?";
      Cursor cursor =
          database.rawQuery(query, new String[] { String.valueOf(ident) });

      while (cursor.moveToNext()) {
        String pdfName = cursor.getString(0);
        int result2 =
            Arrays.binarySearch(sortedPdfNames, pdfName,
                new ChartNameComparator(this));

        // A negative binarySearch result means the name is absent, e.g. -1 when it would sort
        // before every entry.
        if (result2 < 0) {
          result = false;
          break;
        }
      }

      cursor.close();
      database.close();

      return result;
    }

    @Override
    protected Integer doInBackground(Void... params) {

      // Stays 0 if the wait is interrupted, which makes the method return null.
      int result = 0;

      try {

        // block here transiently until the sortedPdfNames array is initialized
        cycleLatch.await();

        // check to see if all files are present for this facility
        if (allPdfsPresent(ident)) {
          result = 0x88a2ff99;
        } else {
          result = 0x88ffc64d;
        }

      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      return result != 0 ? Integer.valueOf(result) : null;
    }

    /**
     * Runs on the UI thread, so colorByIdent is only written there; a task made for position 3
     * whose row now has tag 10 updates the cache but leaves the row alone.
     */
    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      colorByIdent.put(ident, result);
      if ((Integer) row.getTag() == position) {
        row.setBackgroundColor(result);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    // The "stateName" extra is shown on the title's second line.
    stateCode = extras.getString("stateCode");

    this.setTitle("FAA Terminal Procedures" + "\n"
        + extras.getString("stateName"));
    setContentView(R.layout.list_activity_default);

    TextView emptyView = (TextView) findViewById(android.R.id.empty);
    emptyView.setText("No Data");

    // ensure trial period has not expired
    UserComponent user = new UserComponent();
    // Returning here skips the cycle load and the database open, which is why onDestroy checks
    // database for null.
    if (user.trialExpired()) {
      Toast.makeText(this, R.string.your_trial_period_has_expired,
          Toast.LENGTH_LONG).show();
      this.finish();
      return;
    }

    // load the chart file names of the current cycle in the background
    startCycleLoad();

    database = DTPPData.getReadableDatabase();
    Cursor c;

    // Every row gets the same constant _id 0, which cursor adapters require, so DISTINCT yields
    // one row per name and ident pair, sorted by the uppercased name.
    String query =
        "SELECT " + "DISTINCT 0 AS _id, UPPER(airport_name) AS airport_name, "
            + "faa_ident " + "FROM dtpp " + "WHERE state_code = ? "
            + "ORDER BY airport_name";

    // if the user does not have flight guide access, then we filter out all
    // chart names starting with "FG "
    UserComponent comp = new UserComponent();
    // SQLite's LIKE is case-insensitive for ASCII, so names starting with "fg " are excluded too;
    // an airport whose charts all match drops out of the list.
    if (!comp.hasFlightGuide()) {
      query =
          "SELECT "
              + "DISTINCT 0 AS _id, UPPER(airport_name) AS airport_name, "
              + "faa_ident " + "FROM dtpp " + "WHERE state_code = ? "
              + "AND (chart_name NOT LIKE 'FG %') "
              + "ORDER BY airport_name";
    }

    c = database.rawQuery(query, new String[] { String.valueOf(stateCode) });
    airportCursor = (Cursor) c;
    // Ties the cursor's deactivation and requery to the activity lifecycle.
    startManagingCursor(airportCursor);

    ListView airportListView = getListView();
    airportListView.setFastScrollEnabled(true);

    AirportListAdapter adapter =
        new AirportListAdapter(this, android.R.layout.simple_list_item_1,
            airportCursor, new String[] { "airport_name" },
            new int[] { android.R.id.text1 });
    this.setListAdapter(adapter);
  }

  @Override
  @SuppressLint("NewApi")
  public boolean onCreateOptionsMenu(Menu menu) {
    // No items are added, so the options menu stays empty.
    return true;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int MENU_ITEM_ID_0 = 0;

    // Item id 0 downloads every chart listed for the long-clicked airport.
    if (item.getItemId() == MENU_ITEM_ID_0) {
      // retrieve the "long click" info
      String ident = selectedCursor.getString(2);
      // Doubling each single quote keeps the ident inside the SQL string literal, e.g. O'K becomes
      // O''K.
      String escapedIdent = String.valueOf(ident).replace("'", "''");

      String query =
          "SELECT airport_name, chart_name, pdf_name, chart_code FROM dtpp "
              + "WHERE faa_ident = '" + escapedIdent + "'";

      // if the user does not have flight guide access, then we filter out all
      // chart names starting with "FG "
      UserComponent comp = new UserComponent();
      if (!comp.hasFlightGuide()) {
        query =
            "SELECT airport_name, chart_name, pdf_name, chart_code "
                + "FROM dtpp " + "WHERE faa_ident = '" + escapedIdent + "' "
                + "AND (chart_name NOT LIKE 'FG %')";
      }

      // download all files related to this facility
      DownloadPdfComponent download = new DownloadPdfComponent(this);
      // The download component receives the SQL text itself plus a callback built from the ident.
      download.downloadFiles(query, new DownloadRefreshCallback(this, ident));
    }

    // Returns true for every item, consuming it.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return true;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // getItem returns the adapter's cursor moved to this position; since every _id is 0, the
    // position, not the id, identifies the airport.
    Cursor selected = ((Cursor) this.getListAdapter().getItem(position));

    Intent i = new Intent(this, DTPPAirportDetailsCustomTitleActivity.class);

    Bundle bundle = new Bundle();
    bundle.putString("airportName", selected.getString(1));
    bundle.putString("faaIdent", selected.getString(2));
    i.putExtras(bundle);

    startActivity(i);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Null when onCreate returned at the trial check.
    if (database != null) {
      database.close();
    }
  }
}
