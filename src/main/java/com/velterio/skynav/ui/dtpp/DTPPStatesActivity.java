/*
 * Lists every state in the dtpp table and tints each row by whether all of that state's chart PDFs
 * appear in the current cycle's loaded file list. startCycleLoad creates cycleLatch and starts
 * LoadStateChartsRunnable; each StateStatusTask waits on that latch, binary-searches
 * sortedPdfNames and stores its color in colorByState. Tapping a state opens DTPPAirportsActivity
 * with its code and name, and the "Delete All" menu item empties the dtpp data directory.
 */
package com.velterio.skynav.ui.dtpp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.CustomTitleListActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DTPPData;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class DTPPStatesActivity extends CustomTitleListActivity {
  /**
   * Opened after the trial check and closed in onDestroy; null when the activity finishes early.
   */
  private SQLiteDatabase database;
  /**
   * Columns are _id, state_code, state_name in that order.
   */
  Cursor stateCursor;
  /**
   * Must be sorted in the order StateChartNameComparator defines, since Arrays.binarySearch needs
   * that order.
   */
  String[] sortedPdfNames;
  CountDownLatch cycleLatch;
  /**
   * Row colors keyed by state code, written on the UI thread in onPostExecute.
   */
  HashMap<String, Integer> colorByState = new HashMap<String, Integer>();

  private void startCycleLoad() {
    // Count of one; status tasks block on it until it is counted down.
    cycleLatch = new CountDownLatch(1);
    String cycle = DTPPData.getInstance().getCycle();
    new Thread(new LoadStateChartsRunnable(this, cycle)).start();
  }

  class StateStatusTask extends AsyncTask<Void, Void, Integer> {
    private int position;
    private View row;
    private String stateCode;

    public StateStatusTask(int position, View row, String stateCode) {
      super();
      this.position = position;
      this.stateCode = stateCode;
      this.row = row;
    }

    /**
     * Despite its name, ident holds a state code here; returns false at the first pdf_name absent
     * from sortedPdfNames, and true when the state has no rows.
     */
    private boolean allPdfsPresent(String ident) {
      boolean result = true;
      SQLiteDatabase database = DTPPData.getReadableDatabase();
      String query =
          "SELECT pdf_name FROM dtpp WHERE state_code = ?";
      Cursor cursor =
          database.rawQuery(query, new String[] { String.valueOf(ident) });

      while (cursor.moveToNext()) {
        String pdfName = cursor.getString(0);
        int result2 =
            Arrays.binarySearch(sortedPdfNames, pdfName,
                new StateChartNameComparator(this));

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

      // Stays 0 if the wait is interrupted, so null is returned.
      int result = 0;

      try {

        // block here transiently until the sortedPdfNames array is initialized
        cycleLatch.await();

        // check to see if all files are present for this state
        if (allPdfsPresent(stateCode)) {
          result = 0x88a2ff99;
        } else {
          result = 0x88ffc64d;
        }

      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      return result != 0 ? Integer.valueOf(result) : null;
    }

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      colorByState.put(stateCode, result);
      // Paints the row only if its tag still equals this task's position, so a row reused for
      // another state keeps its own color.
      if ((Integer) row.getTag() == position) {
        row.setBackgroundColor(result);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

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
    // The constant _id 0 satisfies the cursor adapter, and DISTINCT leaves one row per code and
    // name pair, sorted by the uppercased name.
    stateCursor =
        database
            .rawQuery(
                "SELECT DISTINCT 0 AS _id, state_code, UPPER(state_name) AS state_name "
                    + "FROM dtpp ORDER BY state_name",
                null);

    startManagingCursor(stateCursor);

    StateChartsAdapter adapter =
        new StateChartsAdapter(this, this,
            android.R.layout.simple_list_item_1, stateCursor, new String[] {
                "state_name" }, new int[] {
                android.R.id.text1 });
    this.setListAdapter(adapter);
  }

  @Override
  @SuppressLint("NewApi")
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item id 1 is handled in onOptionsItemSelected.
    menu.add(0, 1, 0, "Delete All");
    return true;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Items the base class handles never reach the switch.
    if (super.onOptionsItemSelected(item))
      return true;

    switch (item.getItemId()) {
      case 1:
        String path = Application.getInstance().dataDir + "/dtpp/";

        // Deletes the contents of dataDir/dtpp/, which holds the files of every cycle.
        Utility.deleteDirContents(new File(path));

        Toast.makeText(this, "The d-TPP files have been deleted.",
            Toast.LENGTH_SHORT).show();
        break;
    }

    return true;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    Cursor selected = ((Cursor) this.getListAdapter().getItem(position));

    Intent i = new Intent(this, DTPPAirportsActivity.class);

    Bundle bundle = new Bundle();
    // Column 1 is the code and column 2 the name; DTPPAirportsActivity reads these extras in its
    // onCreate.
    bundle.putString("stateCode", selected.getString(1));
    bundle.putString("stateName", selected.getString(2));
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
