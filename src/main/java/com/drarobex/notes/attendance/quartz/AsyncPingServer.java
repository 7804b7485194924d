/*
 * Sends one ping to the server in the background: the body is a JSON object holding only the
 * device id, posted under the ping operation to a URL picked by the env string resource. The reply
 * is discarded and any failure is only logged, so the task always returns null.
 */
package com.drarobex.notes.attendance.quartz;

import android.content.Context;
import android.os.AsyncTask;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;

import org.json.JSONObject;

public class AsyncPingServer extends AsyncTask<Object, Object, Object> {
	String pingOperation = "ping_uololiteschool";
	JsonDataProvider dataProvider;
	Context context;
	int flags;
	String logTag="AsyncPingServer";


	public AsyncPingServer(Context context, int flags) {

		this.flags = flags;
		this.context = context;
		dataProvider = new JsonDataProvider(context);
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Object doInBackground(Object... arg0) {
		KonnectEzUtil.logMessage(logTag,"Inside doInBackground");
		try {
			JSONObject jRequest=new JSONObject();
			jRequest.put("deviceid", GlobalParameters.getDeviceId());
			dataProvider.postRequest(buildServerUrl(context), pingOperation,jRequest.toString());
		}
		catch (Exception e) {
			KonnectEzUtil.logMessage(logTag,""+e.getMessage());
		}
		return null;
	}

	/**
	 * Uses dev_login when the env resource reads exactly dev, otherwise prod_login, then appends
	 * the data path.
	 */
	public String buildServerUrl(Context context) {

		String urlToBuild = "";
		if (context.getResources().getString(R.string.env)
				.equals("dev"))
			urlToBuild = context.getResources().getString(R.string.dev_login);
		else
			urlToBuild = context.getResources().getString(R.string.prod_login);
		urlToBuild += "liteschooldata/operate";

		return urlToBuild;
	}
}
