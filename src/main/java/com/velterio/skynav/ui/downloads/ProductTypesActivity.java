/*
 * Shows the product types for one country, read from the countryId and countryName extras, with
 * the same custom title handling before Honeycomb as the other download screens. The
 * ProductTypesFragment is created only on a first create, because a recreated activity gets its
 * fragment back from the fragment manager.
 */
package com.velterio.skynav.ui.downloads;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;

public class ProductTypesActivity extends NaviatorBaseFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if(Utility.isHoneycomb() == false)
	    	this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    	
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.list_activity_default);
	    
	    if(Utility.isHoneycomb() == false) {
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
	    	TextView textTitle = (TextView)findViewById(R.id.title);
	    			
	    	if(textTitle != null)
	    		textTitle.setText(this.getTitle());
	    }
	    
    	// A missing countryId arrives as -1 and is passed to the fragment unchanged.
    	int countryId = this.getIntent().getIntExtra("countryId", -1);	                
    	String title = this.getIntent().getStringExtra("countryName");
    	
    	// Without a countryName, the activity keeps its default title.
    	if(title != null)
    		setTitle(title);
    	
		if(savedInstanceState == null) {
		ProductTypesFragment pl = ProductTypesFragment.newInstance(countryId);
        getFragmentManager().beginTransaction()
        .add(android.R.id.content, pl)
        .commit();
		}
	}
	
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
	    	
	    if(Utility.isHoneycomb() == false) {
	    	TextView textTitle = (TextView)findViewById(R.id.title);
	    			
	    	if(textTitle != null)
	    		textTitle.setText(title);
	     }
	}
}
