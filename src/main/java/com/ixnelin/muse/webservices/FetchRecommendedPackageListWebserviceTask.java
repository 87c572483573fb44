/*
 * Fetches a package list on a NetworkThread. It chooses between the popular endpoint and the
 * user's recommend endpoint, and sizes the list by connection type. The session comes from
 * ApplnSessionHolder, or from ApplnSessionHelper through the stored Context when the holder is
 * empty. The normalised reply goes to FetchRecommendedPackagesParser along with the
 * initial-download flag.
 */
package com.ixnelin.muse.webservices;

import android.content.Context;

import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplnSessionHelper;
import com.ixnelin.muse.utils.Constants;
import com.ixnelin.muse.utils.NetworkUtil;
import com.ixnelin.muse.utils.ServiceCallTimeUtil;
import com.ixnelin.muse.webservices.libraries.HttpGetConnection;
import com.ixnelin.muse.webservices.libraries.NetworkThread;
import com.ixnelin.muse.webservices.libraries.ServerConnectionUtil;
import com.ixnelin.muse.webservices.parsers.FetchRecommendedPackagesParser;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class FetchRecommendedPackageListWebserviceTask extends NetworkThread<String> {

	private HttpGetConnection httpConnection;
	private Context mContext;

	public FetchRecommendedPackageListWebserviceTask(Context context) {
		super(null);
		mContext = context;
	}

	@Override
	public void abort() {
		super.abort();
		if (httpConnection != null) {
			httpConnection.abort();
		}
	}

	@Override
	protected String doNetworkAction() throws IOException,  Exception {
		JSONObject jsonResponse;

			httpConnection = new HttpGetConnection();
			SessionModel sessionModel;
			sessionModel = ApplnSessionHolder.getInstance().getSession();
			// When the in-memory session is null, the task falls back to the session
			// ApplnSessionHelper returns for the context; the token and id below come from
			// whichever session was found.
			if (sessionModel == null) {
				sessionModel = new ApplnSessionHelper().getSession(mContext);
			}
			Header[] headers = new Header[1];
			headers[0] = new BasicHeader("X-Authorization", sessionModel.getToken());
			
			// count stays empty, and no count parameter is sent, when there is no internet or when
			// neither the Wi-Fi nor the 3G check passes. Wi-Fi is checked first, so it wins when
			// both hold; the result is "?count=" followed by PACKAGE_LIST_COUNT_WIFI.
			String PRE_COUNT = "?count=";
			String count = "";
			if (NetworkUtil.hasInternetAccess(mContext)) {
				if (NetworkUtil.hasWifiInternetAccess(mContext)) {
					count = PRE_COUNT + Constants.PACKAGE_LIST_COUNT_WIFI;
				} else if (NetworkUtil.has3gInternetAccess(mContext)) {
					count = PRE_COUNT + Constants.PACKAGE_LIST_COUNT_3G;
				}
			}
			
			String url = "";
			// popular is used only when the session has no category and this is the initial
			// package list download. Otherwise the path is users/<id>/recommend; for example, id
			// 42 gives users/42/recommend plus any count suffix.
			if(!sessionModel.categoryExists() && ServiceCallTimeUtil.isInitialPackageListDownload(mContext)) {
				url = "popular";
			} else {
				url = "users/" + sessionModel.getId() + "/recommend";
			}
			String response = httpConnection.execute(url + count, headers);
			// An error reply goes under "error" and a JSON array body under "response"; any other
			// body is parsed as an object.
			jsonResponse = new JSONObject();
			if (ServerConnectionUtil.isErrorServerConnection(response)) {
				jsonResponse.put("error", response.toString().trim());
			} else {
				try {
					JSONArray jsonArray =  new JSONArray(response);
					jsonResponse.put("response", jsonArray);
				} catch (Exception e) {
					jsonResponse = new JSONObject(response);
				}
			}

			// isInitialPackageListDownload is read again here, after the request, so the parser
			// gets its value at this moment rather than the one used to pick the URL.
			return new FetchRecommendedPackagesParser().parseAndStoreResponse(jsonResponse, ServiceCallTimeUtil.isInitialPackageListDownload(mContext));
			

	}
}
