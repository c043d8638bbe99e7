/*
 * Shows the product list for one country and product type, read from the intent extras, with a
 * custom title bar on devices before Honeycomb. The ProductListFragment is added only on a first
 * create. After a recreate, the fragment manager restores the existing fragment instead.
 */
package com.velterio.skynav.ui.downloads;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;

public class ProductListActivity extends NaviatorBaseFragmentActivity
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
        
        // Missing extras become -1 and are passed to the fragment unchanged.
        int countryId = this.getIntent().getIntExtra("countryId", -1);
        int productTypeId = this.getIntent().getIntExtra("productTypeId", -1);
        String title = this.getIntent().getStringExtra("productTypeName");
        
        if(title != null)
        	setTitle(title);
        
        if(savedInstanceState == null) {
	        ProductListFragment list = ProductListFragment.newInstance(countryId, productTypeId);
	        getFragmentManager().beginTransaction()
	        .add(android.R.id.content, list)
	        .commit();
        }
    }
    
    /**
     * Also copies the title into the custom title view, which exists only when the custom title
     * feature was requested before Honeycomb.
     */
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
