/*
 * REST resource for one power strip named by the "powerid" URL attribute, or for the list of all
 * strips when no stored strip matches. doInit resolves the strip once per request before the
 * handlers run. A JSON POST either switches outlets, when both "on" and "off" arrays are present,
 * or creates or updates strip data keyed by the body's "id"; a JSON GET returns one strip's
 * details or the list of ids.
 */
package edu.daltalia.resources;

import edu.daltalia.brainbox.BrainApplication;
import edu.daltalia.brainbox.outputs.Powersocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;

/**
 * API fuer eine Steckdose bzw. die Liste aller Steckdosen.
 */
public class PowersocketResource extends BrainBaseResource {
	
	private Powersocket powersocket;
	private String powerid;
	
	@Override
	public void doInit() {
		// Null when the attribute is absent or matches no stored strip; GET then answers with the
		// list instead of details.
		this.powerid = (String)getRequestAttributes().get("powerid");
		this.powersocket = findPowersocket(this.powerid);
	}
	
	private Powersocket findPowersocket(String powerid) {
		return ((BrainApplication)getApplication())
				.getPowersocketById(powerid);
	}
    
    private Boolean savePowersocket(Powersocket powersocket) {
    	((BrainApplication)getApplication()).putPowersocket(powersocket);
    	return true;
    }

    /**
     * An existing strip only has the non-null fields overwritten. A new one needs id, IP and
     * password, otherwise a JSONException is thrown, which jsonactionReceived answers with 422.
     * The lookup uses the id from the JSON body, not the URL.
     */
    private void updatePowersocket(String id, String ip, String password, String comment) {
    	Powersocket power = findPowersocket(id);
    	if (power == null && id != null && ip != null && password != null) {
    		power = new Powersocket(id, ip, password);
    	}
    	if (power == null) {
    		throw new JSONException("Powersocket #" + id + " is new: ip and password are required.");
    	}
    	if (ip != null) { power.setIp(ip); }
    	if (password != null) { power.setPassword(password); }
    	if (comment != null) { power.setComment(comment); }
    	this.savePowersocket(power);
    }
    
    /**
     * JSON-Requests an die Steckdosenressource: Schaltaktionen ("on"/"off")
     * oder Aktualisierung der Steckdosendaten.
     */
    @Post("json")
	public Representation jsonactionReceived(Representation entity) {
        System.out.println("=== JSON POST to Powersocket #"+this.powerid+" ===");
        try {
	        JSONObject json = new JSONObject(entity.getText());
	        JSONArray jsonOn = null;
	        JSONArray jsonOff = null;
	        if (json.has("on")) {
	        	jsonOn = json.getJSONArray("on");
	        }
	        if (json.has("off")) {
	        	jsonOff = json.getJSONArray("off");
	        }
	        // Both keys are needed for switching; with only one, e.g. {"on":[1]}, the update
	        // branch runs and json.getString("id") throws, so the reply is 422.
	        if (jsonOn != null && jsonOff != null) {
	        	ArrayList<Integer> onList = new ArrayList<Integer>();
	        	// getInt throws JSONException for non-numeric elements, which ends in the 422
	        	// response.
	        	for (int i=0; i<jsonOn.length(); i++) { onList.add(jsonOn.getInt(i)); }
	        	ArrayList<Integer> offList = new ArrayList<Integer>();
	        	for (int i=0; i<jsonOff.length(); i++) { offList.add(jsonOff.getInt(i)); }
	        	HashMap<String, ArrayList<Integer>> actionList = new HashMap<String, ArrayList<Integer>>();
	        	actionList.put("on", onList);
	        	actionList.put("off", offList);
	            if (processSwitchActions(actionList)) {
		            setStatus(Status.SUCCESS_OK);
		            Representation rep = new StringRepresentation("{\"result\": \"success\"}", MediaType.TEXT_PLAIN);
		            return rep;
	            } else {
	            	// A failed switch still answers 200; only the body reports the error.
	            	setStatus(Status.SUCCESS_OK);
	            	Representation rep = new StringRepresentation("{\"result\": \"error\", \"more\": \"Switch Actions not processed. (JSON)\"}", MediaType.TEXT_PLAIN); 
	            	return rep;
	            }
	        } else {
	        	String ip = json.has("ip") ? json.getString("ip") : null;
	        	String pw = json.has("password") ? json.getString("password") : null;
	        	String comment = json.has("comment") ? json.getString("comment") : null;
	        	
	        	this.updatePowersocket(json.getString("id"), ip, pw, comment);
	            setStatus(Status.SUCCESS_OK);
	            Representation rep = new StringRepresentation("{\"result\": \"success\"}", MediaType.TEXT_PLAIN);
	            return rep;
	        }
        } catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY);
        Representation rep = new StringRepresentation("{\"result\": \"error\", \"more\": \"Switch Actions not processed. (JSON)\"}", MediaType.TEXT_PLAIN);
        return rep;
	}

    /**
     * e.g. {"on": [1,2], "off": [3,4]}
     */
	private Boolean processSwitchActions(HashMap<String, ArrayList<Integer>> actionarray) {
		try {
			ArrayList<Integer> onList = actionarray.get("on");
            for (Integer socket : onList) {
            	this.powersocket.switchsocket(socket, true);
            }
            ArrayList<Integer> offList = actionarray.get("off");
            for (Integer socket : offList) {
            	this.powersocket.switchsocket(socket, false);
            }
            return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
    
    /**
     * JSON-Repraesentation fuer Steckdose oder Steckdosenliste (per GET)
     */
    @Get( "json" )
    public Representation printPowersocketByJSON(Representation entity) throws ResourceException {
        Representation result = null;
        System.out.println("GET JSON Powersocket " + powerid + (this.powersocket == null ? "null" : this.powersocket.toString()));
        StringBuilder sb = new StringBuilder();
        if (this.powersocket == null) {
	    	// -- Liste von Powersockets --
        	sb.append("[");
	    	// db4o query-by-example ignores null fields of the prototype, so this all-null
	    	// prototype matches every stored Powersocket.
	    	List<Powersocket> powersockets = this.getContainer().queryByExample(new Powersocket(null,null,null));
	        Iterator<Powersocket> iterator = powersockets.iterator();
	        while (iterator.hasNext()) {
	        	Powersocket powersocket = iterator.next();
	        	sb.append('"'+powersocket.getPowerid()+'"');
	        	if (iterator.hasNext()) {
	        		sb.append(",");
	        	}
	        }
	        sb.append("]");
	    	result = new StringRepresentation(sb, MediaType.TEXT_JAVASCRIPT);
        } else {
        	// -- Detailbeschreibung einer Powersocket --
        	result = new StringRepresentation(this.powersocket.toJSON());
        }
        return result;
    }
}
