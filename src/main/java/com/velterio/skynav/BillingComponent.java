/*
 * Calls the subscription web service under serviceUrl plus "/Subscription/". generateNonce and
 * verifyNonce go through WebService.webGet with the app uid. verifyPurchase instead posts the
 * purchase data and signature itself over HttpURLConnection. Each call parses a single JSON value
 * with Gson and falls back to 0 or false when the response is empty. verifyPurchase also returns
 * false on any exception or non-200 status, and skips the request entirely when the signature is
 * empty.
 */
package com.velterio.skynav;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.velterio.skynav.webservices.WebService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client-side methods for
 * 1. Request nonce
 * 2. Verify nonce validity
 * 3. Verify purchase signature via web service call
 */
public class BillingComponent 
{	
   private WebService webService;
   
   public BillingComponent() 
   {
      webService = new WebService(Application.getInstance().serviceUrl + "/Subscription/"); 
   }
   
	public long generateNonce() 
    {
		ArrayList<String> data = new ArrayList<String>();
		data.add(Application.getInstance().uid);
		String json = webService.webGet("GenerateNonce", data);
		// 0 is returned when the service answers with an empty string.
		long noncePhysical = 0;
		if(json.compareTo("") != 0)     
		{          
			Gson gson = new Gson();                    
			
			noncePhysical = gson.fromJson(json, Long.class);
		}  
		return noncePhysical;
    }
  
  public boolean verifyNonce(long nonce) 
  {
	ArrayList<String> data = new ArrayList<String>();
    data.add(Application.getInstance().uid);
    // Arguments go in the order uid then nonce, with the nonce as its decimal string.
    data.add(nonce + "");
    String json = webService.webGet("VerifyNonce", data);
    boolean isNonceValid = false;
    if(json.compareTo("") != 0)   		
    {
    	Gson gson = new Gson();  
        isNonceValid = gson.fromJson(json, Boolean.class);
    }
    return isNonceValid;
  }

  public void removeNonce(long nonce) 
  {
  }
  
  public boolean verifyPurchase(String data, String signature) {

	  boolean verified = false;
	  if(!TextUtils.isEmpty(signature)) {
		 
		 HttpURLConnection urlConnection = null;
		 OutputStreamWriter writer = null;
		 String json;
		 
		 try {
			
			 // Both values are URL-encoded before being placed inside the JSON string literals, so
			 // a quote becomes %22 and a backslash %5C, and neither can end the literal early.
			 String body = "{\"data\": \"" + URLEncoder.encode(data, "UTF-8") + 
			 	"\", \"signature\": \"" + URLEncoder.encode(signature, "UTF-8") + "\" }";
			 
			// The uid is appended as the last path segment after VerifyPurchaseV3.
			URL url = new URL(Application.getInstance().serviceUrl + "/Subscription/" +
					 "VerifyPurchaseV3/" + Application.getInstance().uid);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true); 
			
			
			// OutputStreamWriter uses the platform default charset; after URL encoding the body is
			// plain ASCII.
			writer = new OutputStreamWriter(urlConnection.getOutputStream());
			writer.write(body);
			writer.flush();
			urlConnection.connect(); 
			Log.d("SkyNav", "Response code: " + urlConnection.getResponseCode());
			Log.d("SkyNav", "Response message: " + urlConnection.getResponseMessage());
			
			// A non-200 status is turned into an exception so it takes the same false-return path
			// as network errors.
			if(urlConnection.getResponseCode() != 200) {
				throw new IOException("Error connecting");
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			// Lines are joined without separators, which keeps a single JSON boolean such as true
			// intact.
			json = "";
			String line = "";
		    while ((line = reader.readLine()) != null) {
		       json += line;
		    }
		    reader.close();
		    writer.close();
		} catch(Exception x) {
			Log.e("SkyNav", "Error verifying signature: " + x.toString());
			return verified;
		}
		
	    if(json.compareTo("") != 0)   		
	    {
	    	Gson gson = new Gson();  
	        verified = gson.fromJson(json, Boolean.class);
	    }
         
	  }
      return verified;
	} 
  
  
  public static class ValidationFailedException extends Exception { }

}
