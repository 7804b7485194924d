/*
 * Sends one form-encoded POST carrying a request key, a data payload, the user id and token stored
 * in the "UserDetails" preferences, and the device id, then returns the response body as text. A
 * non-200 status gives an empty string, and connection or write errors propagate as IOException.
 * The request is logged with the token removed.
 */
package com.drarobex.notes.attendance.quartz;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

//This Class is to send data from android to server 
public class JsonDataProvider {
		
	 /**
	  * Set only when a 200 response arrives, so after a failed call it keeps its earlier value;
	  * the local of the same name in postRequest shadows it.
	  */
	 public int responseCode=0;
	 String logTag ="JsonDataProvider";
	 Context context;
	 public JsonDataProvider(Context c){
		 this.context = c;
	 }
	//This method will take the request key and reply object from server for that request key 
		public String postRequest(String serverUrl,String key , String data ) throws IOException{
			// A missing user id or token is sent as an empty string.
			SharedPreferences prefs = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
			String deviceId = KonnectEzUtil.getDeviceId(context);
			String userId = prefs.getString("user_id", "");
			String token = prefs.getString("token","");
			// A HashMap, so the order of parameters in the body is not fixed.
			HashMap<String,String> postData = new HashMap<>();
			 postData.put("request",  key);
			 postData.put("user_id",  userId);
			 postData.put("token",    token);
			 postData.put("deviceid", deviceId);
			 postData.put("data",     data);
			 
			String response = "";
	        URL url = new URL(serverUrl);
	        // The auth token is left out of the logged request
	        HashMap<String,String> loggedData = new HashMap<>(postData);
	        loggedData.remove("token");
	        KonnectEzUtil.logMessage(logTag,"Request: "+loggedData.toString());
	        
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setReadTimeout(20000);
	        conn.setConnectTimeout(20000);
	        // POST with 20-second connect and read timeouts; the body is written as UTF-8 below.
	        conn.setRequestMethod("POST");
	        conn.setDoInput(true);
	        conn.setDoOutput(true);

	        OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, StandardCharsets.UTF_8));
	        writer.write(buildPostData(postData));

	        writer.flush();
	        writer.close();
	        os.close();

	        int responseCode = conn.getResponseCode();
	        if (responseCode == HttpURLConnection.HTTP_OK) {
	        	 this.responseCode = conn.getResponseCode();
	            String line;
	            // Lines are joined without separators, so a body of {"a": on one line and 1} on
	            // the next returns {"a":1}. With no charset given, the platform default decodes
	            // it.
	            BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
	            try {
	            while ((line=br.readLine()) != null) {
	                response+=line;
	            }
	            } finally {
	                br.close();
	                // disconnect runs only on the 200 path.
	                conn.disconnect();
	            }
	        }
	        else {
	        	 // A non-200 status returns the same empty string as a 200 with an empty body.
	        	 response="";
	       	}
	        KonnectEzUtil.logMessage(logTag,"Response: "+response);
	        return response;
		}
		
		/**
		 * Joins key=value pairs with &, each side URL-encoded as UTF-8, so a request value "get
		 * list" becomes request=get+list. A null value, such as null data, makes encode throw
		 * NullPointerException.
		 */
		private String buildPostData(HashMap<String, String> params) throws UnsupportedEncodingException{
			StringBuilder post_data = new StringBuilder();
			Log.d("*******POST DATA******","getPostDataString: "+post_data.toString());
	        boolean first = true;
	        for(Map.Entry<String, String> entry : params.entrySet()){
	            // Only keys are logged so the auth token never reaches the log
	            Log.d("*******POST DATA******","getPostDataString: "+entry.getKey());
	            if (first)
	                first = false;
	            else
	                post_data.append("&");

	            post_data.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	            post_data.append("=");
	            post_data.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	        }
	        Log.d("*******POST DATA******","getPostDataString: "+params.keySet());
	        return post_data.toString();
		}
}
