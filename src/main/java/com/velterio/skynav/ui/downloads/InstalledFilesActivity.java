/*
 * Lists the files DownloadComponent reports as installed, and taps go to
 * DeleteFileItemClickListener. Each row, drawn by the nested ArrayAdapter over the same ArrayList
 * kept in installedFiles, shows a display name, a fixed hint and the file size in megabytes.
 */
package com.velterio.skynav.ui.downloads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velterio.skynav.CustomTitleListActivity;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class InstalledFilesActivity extends CustomTitleListActivity {
    /**
     * The adapter is built on this same list, so changes to it show in the list view after
     * notifyDataSetChanged.
     */
    protected ArrayList<File> installedFiles;
    private AdapterView.OnItemClickListener itemClickListener = new DeleteFileItemClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_default);

        ((TextView)findViewById(android.R.id.empty)).setText("No Files Are Installed");

        installedFiles = new DownloadComponent().getInstalledFiles();

        this.getListView().setAdapter(new FileListAdapter(this,
                R.layout.download_info_simple, installedFiles));
        this.getListView().setOnItemClickListener(itemClickListener);
    }

    public class FileListAdapter extends ArrayAdapter<File> {
        public FileListAdapter(Context context, int textViewResourceId, ArrayList<File> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are recycled: a view is inflated only when convertView is null, and all three
            // text fields are set again for each non-null item.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.download_info_simple, null);
            }
            File f = this.getItem(position);
            if (f != null) {
                TextView categoryView = (TextView)v.findViewById(R.id.downloadTitle);
                categoryView.setText(displayName(f.getName()));

                TextView descrView = (TextView)v.findViewById(R.id.txtDescr);
                descrView.setText("Tap to delete");

                TextView sizeView = (TextView)v.findViewById(R.id.txtInstalled);
                // Bytes to megabytes with one decimal, in the US locale so the separator is a dot;
                // 3,145,728 bytes shows as 3.0MB.
                sizeView.setText(String.format(Locale.US, "%.1fMB", (f.length() / (1024.0f * 1024.0f))));
                sizeView.setTextColor(Color.BLACK);
            }
            return v;
        }
    }

    /**
     * Four known database names map to fixed labels. Any other name has .chart and .db removed and
     * is upper-cased, so sectional.chart becomes SECTIONAL; replace removes every occurrence, so
     * area.chart2 becomes AREA2.
     */
    final String displayName(String orign) {
        if(orign.equals("basemap.db"))
            return "LOW-DETAIL BASE MAP";
        else if(orign.equals("navdata.db"))
            return "NAVIATOR DATABASE";
        else if(orign.equals("tfrs.db"))
            return "TFR DATABASE";
        else if(orign.equals("dtpp.db"))
            return "APPROACH PLATES";
        else
            return orign.replace(".chart", "")
                        .replace(".db", "").toUpperCase(Locale.US);
    }

}
