/*
 * Checks connectivity and reads Retrofit response bodies. isNetworkAvailable asks the connectivity
 * service only, while isInternetAvailable makes a real HTTP request, so only the latter detects a
 * network without working internet access.
 */
package com.drarobex.notes.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit.client.Response;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context, boolean checkConnected) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if(checkConnected) {
            // With checkConnected false, a network still connecting also counts; no active network
            // gives false either way.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } else {
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }

    }

    public static boolean isInternetAvailable() {
        HttpURLConnection urlc = null;
        try {
            // Does network I/O, so it must run off the main thread; on the main thread the
            // platform throws NetworkOnMainThreadException and the catch turns it into false.
            urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(3000);
            urlc.connect();
            // Only status 200 counts; a redirect or any other code gives false.
            return (urlc.getResponseCode() == 200);
        } catch (Exception e) {
            return false;
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }

    public static String responseToString(Response response) {
        if(response == null) {
            return null;
        }

        StringBuilder sbuilder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
            String line = null;
            // Lines are joined without separators, so a body with lines a and b becomes ab.
            while ((line = reader.readLine()) != null) {
                sbuilder.append(line);
            }
            return sbuilder.toString();
        } catch (IOException e) {
            UoloLogger.errorWithException("NetworkUtils", "IOException", e);
            return null;
        }
    }
}
