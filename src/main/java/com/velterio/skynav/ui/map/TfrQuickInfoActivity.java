/*
 * Activity that shows one TFR record, looked up by the integer "id" intent extra, and closes
 * itself if the id is missing or the lookup fails. It fills fixed text views with a title built
 * from name and type, the altitude range, the issue time, the effective period and the comment.
 * The data source logo is shown only for XM data.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.tfr.TfrUpdateManager;
import com.velterio.skynav.xm.XMManager;

import java.util.Locale;

public class TfrQuickInfoActivity extends QuickInfoBaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tfr_quick_info);

		// A missing extra yields -1, which the negative check below treats as no id.
		int tfrId = getIntent().getIntExtra("id", -1);

		if (tfrId < 0) {
			finish();
			return;
		}

		WxData data = WxData.getInstance();
		Tfr tfr = null;

		// Any exception from the lookup is treated the same as a missing record.
		try { tfr = data.getTfrById(tfrId); } catch (Exception ignored) { }

		if (tfr == null) {
			finish();
			return;
		}

		String times = "";

		// The four branches cover each null combination of start and end; a null start with a set
		// end, for example, reads "immediately until" followed by the end time in M/dd/yyyy HH:mm
		// format.
		if (tfr.effective_date != null && tfr.end_date == null) {
			times = tfr.effective_date.toString("M/dd/yyyy HH:mm", Locale.US) + " until further notice";
		} else if (tfr.effective_date == null && tfr.end_date != null) {
			times = "immediately until " + tfr.end_date.toString("M/dd/yyyy HH:mm", Locale.US);
		} else if (tfr.effective_date != null && tfr.end_date != null) {
			times = tfr.effective_date.toString("M/dd/yyyy HH:mm", Locale.US) + " until " + tfr.end_date.toString("M/dd/yyyy HH:mm", Locale.US);
		} else if (tfr.effective_date == null && tfr.end_date == null) {
			times = "immediately until further notice";	
		}

		String title = tfr.name;

		// An empty type leaves the title as the bare name.
		if (!tfr.tfr_type.equals("")) {
			title += " ("+tfr.tfr_type+")";
		}

		setTitle(title);

		TextView v = (TextView)findViewById(R.id.txtAltitude);
		v.setText(tfr.lower_alt + "' " + tfr.lower_alt_type + " to " + tfr.upper_alt + "' " + tfr.upper_alt_type);

		v = (TextView)findViewById(R.id.txtIssued);
		v.setText("Issued: " + tfr.issue_date.toString("M/dd/yyyy HH:mm", Locale.US));

		v = (TextView)findViewById(R.id.txtEffectiveEnd);
		v.setText("Effective " + times);

		// The literal comment "None" is replaced on the Tfr object itself before it is displayed.
		if (tfr.comment.equals("None")) {
			tfr.comment = "No comments available";
		}

		v = (TextView)findViewById(R.id.txtComment);
		v.setText(tfr.comment);

		ImageView imgLogo = (ImageView)findViewById(R.id.imgBaronLogo);
		TfrUpdateManager.TfrDataSource source = TfrUpdateManager.getInstance().getDataSource();
		
		// For XM data the logo is set only if the bitmap exists and is not recycled; otherwise the
		// view stays visible with no image set from here. For other sources the view is removed
		// from layout.
		if (source == TfrUpdateManager.TfrDataSource.XM) {
			Bitmap logo = XMManager.getInstance().getPoweredByBaronLogo();
			
			if (logo != null && !(logo.isRecycled())) {
				imgLogo.setImageBitmap(logo);			
			}		
		} else {
			imgLogo.setVisibility(View.GONE);
		}
    }
}
