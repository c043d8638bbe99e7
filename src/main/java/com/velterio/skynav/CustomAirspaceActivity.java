/*
 * Shows the user's custom airspace in a ListView, reloaded from UserData on create and after each
 * change. Import goes through the system content picker: the chosen file's stream is passed to
 * AirspaceImportTask under a modal progress dialog. Delete-all asks first through
 * ConfirmDialogFragment, whose listener calls refresh. Taps on items go to
 * AirspaceDeleteItemListener.
 */
package com.velterio.skynav;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velterio.skynav.data.UserData;
import com.velterio.skynav.entities.Airspace;

import java.util.List;

/**
 * Lists the airspace the user imported from OpenAir files; a tap offers to delete one, and the menu
 * imports a file or deletes them all.
 */
public class CustomAirspaceActivity extends CustomTitleActivity {

	/**
	 * The request code that onActivityResult checks to tell the picker's result from any other.
	 */
	static final int REQUEST_IMPORT = 1;

	ListView listView;

	static class AirspaceListAdapter extends ArrayAdapter<Airspace> {
		AirspaceListAdapter(Context context, List<Airspace> airspace) {
			// ArrayAdapter shows each Airspace by its toString in the stock one-line row layout.
			super(context, android.R.layout.simple_list_item_1, airspace);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_airspace);
		listView = (ListView) findViewById(R.id.lstAirspace);
		listView.setOnItemClickListener(new AirspaceDeleteItemListener(this));
		findViewById(R.id.txtAirspaceHelp).setOnClickListener(new HideViewOnClickListener(this));
		refreshAirspaceList();
	}

	void refreshAirspaceList() {
		// Builds a fresh adapter from a new query each time. On failure the old list stays and the
		// error message is toasted.
		try {
			listView.setAdapter(new AirspaceListAdapter(this, new UserData().getAllAirspace()));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	void refresh() {
		refreshAirspaceList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.custom_airspace, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnuImportAirspace) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			// Any MIME type is accepted, so an OpenAir file can be picked whatever type its
			// provider reports. CATEGORY_OPENABLE limits the choice to content that can be opened
			// as a stream.
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, REQUEST_IMPORT);
			return true;
		} else if (item.getItemId() == R.id.mnuDeleteAllAirspace) {
			new ConfirmDialogFragment().setTitle("Delete All?")
					.setMessage("Do you want to delete all custom airspace?")
					.setOnDialogResultListener(new AirspaceDeleteAllDialogListener(this))
					.show(getFragmentManager(), null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK) {
			// The progress dialog is indeterminate and not cancelable, so the user can't act on
			// the list mid-import. The dialog is then handed to the task.
			ProgressDialog progress = ProgressDialog.show(this, "Please Wait", "Importing airspace...", true, false);
			try {
				new AirspaceImportTask(this, progress).execute(getContentResolver().openInputStream(data.getData()));
			} catch (Exception e) {
				e.printStackTrace();
				progress.dismiss();
			}
		}
	}
}
