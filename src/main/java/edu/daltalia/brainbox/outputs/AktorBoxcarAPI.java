/*
 * Sends a Boxcar push notification whose title is the message given at construction. Each
 * fireAction builds a fresh HTTP client, posts the access token and title as a UTF-8 form, and
 * reports whether the service answered with a 2xx status.
 */
package edu.daltalia.brainbox.outputs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Aktor, der eine Push-Nachricht ueber die Boxcar Notifications API verschickt.
 * URL und Access-Token kommen aus den System-Properties boxcar.url und boxcar.token.
 */
public class AktorBoxcarAPI extends BaseAktor {

	private String message;

	public AktorBoxcarAPI(String id, String message) {
		super(id);
		this.message = message;
	}

	/**
	 * The actions list is not read; the title is always the stored message. URL and token are read
	 * from system properties on each call, so a changed token takes effect on the next
	 * notification.
	 */
	@Override
	public Boolean fireAction(List<String> actions) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		// Connecting gives up after 5 s and each read after 10 s, which bounds how long a silent
		// service holds the calling trigger.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		try {
			HttpPost httppost = new HttpPost(System.getProperty("boxcar.url", "https://new.boxcar.io/api/notifications"));
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("user_credentials", System.getProperty("boxcar.token", "")));
			nvps.add(new BasicNameValuePair("notification[title]", this.message));
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());
			// Any 2xx status counts, such as the 201 that BoxcarStandIn answers. A 401 for a wrong
			// token falls through to false, as do the exceptions caught below.
			if (status / 100 == 2) {
				System.out.println("Boxcar notification sent: " + this.message);
				return true;
			}
			System.err.println("Boxcar refused the notification: HTTP " + status);
		} catch (Exception e) {
			System.err.println("Boxcar not reachable: " + e.getLocalizedMessage());
		} finally {
			// The client is created for each call, so its connection manager is shut down each
			// time, whether the post succeeded or not.
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	}
}
