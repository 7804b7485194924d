/*
 * Sends one HTTPS POST whose form body carries request, user_id, token and criteria, reads the
 * whole reply as UTF-8 text and parses it into a JSONObject. Any exception along the way is
 * logged, errorCode becomes "502" and null is returned, and the connection is disconnected in
 * every case.
 */
package com.veldeto.smartparent.networkresource;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Posts form-encoded parameters over HTTPS and parses the response body into a JSONObject.
 */
public class ModifiedJsonParser
{
    Context context;
    /**
     * Static, holding whatever any instance last parsed; a failed call returns null instead.
     */
    static JSONObject lastResponse = null;
    String errorCode;
    String logTag="ModifiedJsonParser ";

    public ModifiedJsonParser(Context context)
    {
        super();
        this.context=context;
    }

    public JSONObject postRequest(String Url, String request, String user_id,String token, String criteria)
    {
        HttpsURLConnection connection=null;
        try
        {
            URL url=new URL(Url);
            connection=(HttpsURLConnection) url.openConnection();
            // Reads may wait 10 s and connecting 15 s before a timeout exception ends the call
            // with null.
            int timeOut=10000;
            connection.setReadTimeout(timeOut);
            connection.setConnectTimeout(15000);

            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            Uri.Builder builder=new Uri.Builder();
            builder.appendQueryParameter("request",request);
            builder.appendQueryParameter("user_id",user_id);
            builder.appendQueryParameter("token",token);
            builder.appendQueryParameter("criteria",criteria);

            // getEncodedQuery gives the URL-encoded name=value pairs joined by '&' without a
            // leading '?', which is the form body written below.
            String query=builder.build().getEncodedQuery();

            OutputStream os=connection.getOutputStream();
            BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
            bw.write(query);
            bw.flush();
            bw.close();
            os.close();

            // getOutputStream has already connected, so this call has no further effect.
            connection.connect();
            // The "\\A" delimiter makes the whole stream one token; an empty stream gives no token
            // and line becomes "".
            java.util.Scanner scanner=new java.util.Scanner(connection.getInputStream(),"UTF-8").useDelimiter("\\A");
            String line=scanner.hasNext()?scanner.next():"";
            scanner.close();
            Log.e("new url connection ",""+line);

            // An empty body is replaced by a fixed JSON literal so the caller gets an object
            // rather than null; such an object has no "response" key.
            if (TextUtils.isEmpty(line)){
                line = "{status:404 ,role:1 ,id:21 }";
            }
            // A body that is not valid JSON throws here and is turned into a null return by the
            // catch below.
            lastResponse = new JSONObject(line);
        }
        catch(Exception e)
        {
            Log.i(logTag, String.valueOf(e.getMessage()));
            errorCode="502";
            return null;
        }
        finally
        {
            if (connection!=null) connection.disconnect();
        }
        return lastResponse;
    }
}
