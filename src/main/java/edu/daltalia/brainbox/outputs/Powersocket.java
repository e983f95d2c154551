/*
 * Switches the four outlets of a power strip through its HTTP web interface and keeps a local
 * cache of their on/off states. Each network operation builds its own HttpClient with a 5 s
 * connect and 10 s read timeout and shuts it down in a finally block. login posts the password and
 * parses the returned page for the outlet states, and logout requests the login page again;
 * updateSocketStates chains the two to refresh the cache. switchsocket runs login, a
 * state-changing POST and logout in that order, and fireAction, getSocketString and toJSON build
 * on these calls.
 */
package edu.daltalia.brainbox.outputs;

import edu.daltalia.brainbox.exceptions.PowersocketUnreachableException;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Steckdosenleiste mit vier Steckdosen, die über ihre Weboberfläche
 * (http://<IP>/login.html bzw. http://<IP>/) geschaltet wird.
 * 
 * Jeder API-Call verwendet einen eigenen HttpClient.
 */
public class Powersocket extends BaseAktor {

	private String powerid; 
	private String ip;
	private String password;
	private String comment;
	/**
	 * Cached outlet states, index 0 holding socket 1; entries start as null and are overwritten in
	 * place by getSocketStatesByHtml whenever a device page containing the ctl array is parsed.
	 */
	private Boolean[] socketStates = new Boolean[4];
	
	public String getPowerid() {
		return powerid;
	}
	public void setPowerid(String powerid) {
		this.powerid = powerid;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	@Override
	public String getComment() {
		return comment;
	}
	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public Powersocket(String id, String ip, String password) {
		super(id);
		this.powerid = id;
		this.ip = ip;
		this.password = password;
		initHttpClient();
	}
	
	private void initHttpClient() {
	}
	
	/**
	 * Posts the password as form field "pw"; any status other than 200 becomes an HttpException.
	 * Returns true only when the response page contains the ctl array, and that parse also
	 * refreshes socketStates as a side effect.
	 */
	public Boolean login() throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		try {
			String url = "http://" + this.ip + "/login.html";
			HttpPost httpost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("pw", this.password));
	        httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	        HttpResponse response = httpclient.execute(httpost);
	        HttpEntity entity = response.getEntity();
	        if (response.getStatusLine().getStatusCode() != 200) {
	        	throw new HttpException();
	        }
	        if (entity != null) {
                String returnhtml = EntityUtils.toString(entity);
                if (this.getSocketStatesByHtml(returnhtml) != null) {
                	return true;
                } else {
                	return false;
                }
	        }
	        EntityUtils.consume(entity);
		} catch (Exception e) {
			throw e;
		} finally {
	    	httpclient.getConnectionManager().shutdown();
	    }
		return false;
	}
	
	/**
	 * Requests the login page with GET; a non-200 status is rethrown as HttpException, while other
	 * client or IO errors are only printed and the method returns false.
	 */
	public Boolean logout() throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		try {
			String url = "http://" + this.ip + "/login.html";
			HttpGet httpget = new HttpGet(url);
	        HttpResponse response = httpclient.execute(httpget);
	        if (response.getStatusLine().getStatusCode() != 200) {
	        	throw new HttpException();
	        }
	        return true;
		} catch (HttpException e) {
			System.out.println("Exception in Logout.");
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
	    	httpclient.getConnectionManager().shutdown();
	    }
		return false;
	}
	
	/**
	 * Refreshes socketStates through login's parsing side effect, then calls logout; exceptions
	 * from either call reach the caller.
	 */
	public void updateSocketStates() throws Exception {
		login();
		logout();
	}
	
	/**
	 * Refresh failures are only logged, so the cached array is returned as it stands, with null
	 * entries if no page has been parsed yet.
	 */
	public Boolean[] getSocketStates() {
		try {
			updateSocketStates();
		} catch (Exception e) {
			System.err.println("Catched Exception by getSocketstates.");
		}
		return this.socketStates;
	}
	
	public String getSocketString() {
		try {
			updateSocketStates();
		} catch (Exception e) {
			System.err.println("Catched Exception by getSocketString.");
		}
		// Concatenating Booleans yields "true", "false" or "null", so [true,false,null,true]
		// becomes "1,0,null,1" after the replacements.
		String socketstring = socketStates[0] + "," + socketStates[1] + "," + socketStates[2] + "," + socketStates[3]; 
		socketstring = socketstring.replace("true", "1");
		socketstring = socketstring.replace("false", "0");
		return socketstring;
	}
	

	
	/**
	 * Schaut im HTML-Body nach "var ctl = [..." und liest daraus die Zustände der vier Steckdosen.
	 * @return die aktualisierten Zustände oder null, wenn kein ctl gefunden wurde
	 */
	private Boolean[] getSocketStatesByHtml(String html) {
		// The marker "var ctl = [" is 11 characters, so the seven characters after it are read as
		// digit,comma,digit,... e.g. "1,0,0,1" gives socket 1 and 4 on; only the characters at
		// offsets 0, 2, 4 and 6 are examined.
		int ctlpos = html.indexOf("var ctl = [");
		if (ctlpos >= 0) {
			String socketctls = html.substring(ctlpos+11,ctlpos+11+7);
			this.socketStates[0] = socketctls.substring(0,1).equals("1");
			this.socketStates[1] = socketctls.substring(2,3).equals("1");
			this.socketStates[2] = socketctls.substring(4,5).equals("1");
			this.socketStates[3] = socketctls.substring(6,7).equals("1");
			return this.socketStates;
		} else {
			return null;
		}
	}
	
	/**
	 * socketnumber is 1-based. An HttpException from the initial login becomes
	 * PowersocketUnreachableException, while other login exceptions propagate unchanged.
	 */
	public Boolean switchsocket(Integer socketnumber, Boolean newstate) throws Exception {
		try {
			login();
		} catch (HttpException e) {
			throw new PowersocketUnreachableException();
		}
		// Converts to the array index, e.g. socket 3 reads socketStates[2], which login has just
		// refreshed.
		Integer socket = socketnumber-1;
		if (this.socketStates[socket] == newstate) {
			System.out.println("Not switched. Was already in target state");
			return true;
		} else {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			try {
				String url = "http://" + this.ip + "/";
				HttpPost httppost = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				Integer newstateint = newstate ? 1 : 0;
				// Field name carries the 1-based number and value 1 or 0, e.g. switching socket 2
				// off posts ctl2=0.
				nvps.add(new BasicNameValuePair("ctl"+socketnumber, newstateint.toString()));
		        httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		        HttpResponse response = httpclient.execute(httppost);
		        HttpEntity entity = response.getEntity();
		        if (response.getStatusLine().getStatusCode() != 200) {
		        	throw new HttpException();
		        }
		        if (entity != null) {
	                String returnhtml = EntityUtils.toString(entity);
	                System.out.println(returnhtml);
	                // The page returned by the switch POST is parsed again, updating the cache;
	                // the outlet must now report the target state or an Exception is thrown.
	                Boolean[] newSocketStates = this.getSocketStatesByHtml(returnhtml);
	                if (newSocketStates[socket] != null && newSocketStates[socket] == newstate) {
	                	System.out.println("Powersocket #"+this.getId()+" switched "+socket+"to "+(newstate ? "on" : "off"));
	                } else {
	                	throw new Exception("Socket not switched. Switch action failed.");
	                }
		        }
		        EntityUtils.consume(entity);
		    } catch (SocketException e) {
				System.out.println("Powersocket not available. (Network no answer)");
				throw new PowersocketUnreachableException();
			} catch (Exception e) {
				System.out.println("Exception in switch socket.");
				throw e;
			} finally {
		    	httpclient.getConnectionManager().shutdown();
		    	// logout runs after the switch request whether it succeeded or failed.
		    	logout();
		    }
			return true;
		}
	}

	@Override
	public Boolean fireAction(List<String> actions) {
		if (actions.size() == 2) {
			try {
				// ON-Lists
                String[] onArray = actions.get(0).split(",");
                for (int i=0; i < onArray.length; i++) {
                        String socketnumber = onArray[i];
                        if (socketnumber != null && !socketnumber.equals("")) {
                        	switchsocket(Integer.parseInt(socketnumber), true);
                        }
                }
                // OFF-Lists
                String[] offArray = actions.get(1).split(",");
                for (int i=0; i < offArray.length; i++) {
                        String socketnumber = offArray[i];
                        if (socketnumber != null && !socketnumber.equals("")) {
                        	switchsocket(Integer.parseInt(socketnumber), false);
                        }
                }
                return true;
			} catch (PowersocketUnreachableException e) {
				System.err.println("Powersocket #" + this.getId() + " is unreachable.");
			} catch (Exception e) {
				System.err.println("Parse Error to switch Socket in ActionString: " + e.getLocalizedMessage());
				e.printStackTrace();
			} 
		} else {
			System.err.println("Invalid ActionString to fire Action. Should length = 2.");
		}
		return false;
	}
	
	@Override
	public String toString() {
		// The password is never included, only a masked placeholder.
		return "Powersocket '"+powerid+"' "+ip+" with '****'";
	}
	
	/**
	 * Calls getSocketString, so producing the JSON contacts the device to refresh states; the
	 * comment goes through String.valueOf, so a null comment appears as the quoted text "null".
	 */
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		sb.append("\"id\": \""+this.getPowerid()+"\",\n");
		sb.append("\"ip\": \""+this.getIp()+"\",\n");
		sb.append("\"states\": [" + this.getSocketString() + "],\n");
		sb.append("\"comment\": "+JSONObject.quote(String.valueOf(this.getComment()))+"\n");
		sb.append("}");
		return sb.toString();
	}
}
