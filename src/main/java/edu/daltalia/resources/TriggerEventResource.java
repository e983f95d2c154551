/*
 * Handles HTTP requests for a single trigger, named by the triggerid attribute of the request URI,
 * or for the list of all triggers. doInit looks up the trigger before either handler runs. GET
 * returns that trigger as JSON or, when there is none, the ids of every stored trigger. POST reads
 * a JSON body and passes the keys it finds to updateTrigger, which merges them into the stored
 * TriggerEvent or a new one and saves it through the BrainApplication.
 */
package edu.daltalia.resources;

import edu.daltalia.brainbox.BrainApplication;
import edu.daltalia.brainbox.outputs.AktorBoxcarAPI;
import edu.daltalia.brainbox.outputs.BaseAktor;
import edu.daltalia.inputs.BaseInput;
import edu.daltalia.inputs.Sensor;
import edu.daltalia.triggers.BaseTrigger;
import edu.daltalia.triggers.TriggerEvent;

import java.io.IOException;
import java.util.ArrayList;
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

public class TriggerEventResource extends BrainBaseResource {
	
	
	/**
	 * Set in doInit and null when the URI has no triggerid or no trigger has that id, so an
	 * unknown id also leads GET to list all ids.
	 */
	private BaseTrigger trigger;
	private String triggerid;
	
	@Override
	public void doInit(){
		this.triggerid = (String) getRequestAttributes().get("triggerid");
		this.trigger = findTrigger(triggerid);
		
		System.out.println("GET Trigger " + triggerid + " " + (trigger != null ? trigger.toString() : "null"));
	}
	
	private BaseTrigger findTrigger(String triggerid){
		return ((BrainApplication) getApplication()).getTriggerById(triggerid);
	}
	
	private BaseAktor findAktor(String id){
		return ((BrainApplication) getApplication()).getPowersocketById(id);
	}
	private BaseInput findSensor(String id){
		return ((BrainApplication) getApplication()).getSensorById(id);
	}
	private Boolean saveTrigger(BaseTrigger trigger){
		((BrainApplication)getApplication()).saveTrigger(trigger);
		return true;
	}
	

	
	/**
	 * Merges a partial update into the trigger with this id, and each null argument keeps the
	 * current value. The stored trigger must be a TriggerEvent or absent, because the lookup
	 * result is cast.
	 */
	private void updateTrigger(String id, String sensorid, String aktorid, Double flapping, Double limit, Integer direction, List<String> actionstring, String desc){
		TriggerEvent updateTrigger = (TriggerEvent)findTrigger(id);
		BaseAktor aktor;
		Sensor sensor = (Sensor)findSensor(sensorid);
		
		if (sensor == null) {
			System.out.println("Sensor #"+sensorid+" not found.");
		} else {
			System.out.println("Sensor #"+sensor.getId()+" found.");
		}
		
		// A boxcar aktor is built anew on every update from the first action and replaces any
		// earlier aktor. With aktorid boxcar but no actions, it is looked up by id like any other
		// aktor.
		if ("boxcar".equals(aktorid) && actionstring != null && !actionstring.isEmpty()) {
			aktor = new AktorBoxcarAPI("boxcar", actionstring.get(0)); // the first action is handed to the Boxcar aktor
			System.out.println("created boxcar aktor for this trigger: #"+aktor.getId());			
		} else {
			aktor = findAktor( aktorid );
			if (aktor == null) {
				System.out.println("Aktor #"+aktorid+" not found.");
			} else {
				System.out.println("Aktor #"+aktor.getId()+" found.");
			}
		}
		
		if(updateTrigger == null){
			// For an unknown id, the new trigger starts with no sensor and no aktor and gets them
			// below only if they resolve.
			updateTrigger = new TriggerEvent(id,null,null);
		}
		
		// This tests sensorid, not sensor, so an id that resolves to nothing sets the sensor to
		// null. An unknown aktor id leaves the old aktor in place.
		if (sensorid != null) updateTrigger.setSensor(sensor);
		if (aktor != null) updateTrigger.setAktor(aktor);
		if (flapping != null) updateTrigger.setFlapping(flapping);
		if (limit != null) updateTrigger.setLimit(limit);
	    if (direction != null) updateTrigger.setDirection(direction);
	    if (actionstring != null) updateTrigger.setActionstring(actionstring);
	    if (desc != null) updateTrigger.setDescription(desc);
		
		saveTrigger(updateTrigger);
	}
		
	@Post("json")
	public Representation jsonactionReceived(Representation entity) {
	    System.out.println("=== JSON POST to TriggerEvent ===");
	    try {
			JSONObject json = new JSONObject(entity.getText());
			
			// read only the parameters that are present
		    String sensorid = json.has("sensorid") ? json.getString("sensorid") : null;
		    String aktorid = json.has("aktorid") ? json.getString("aktorid") : null;
		    Double flapping = json.has("flapping") ? json.getDouble("flapping") : null;
		    Double limit = json.has("limit") ? json.getDouble("limit") : null;
		    Integer direction = json.has("direction") ? json.getInt("direction") : null;
		    String description = json.has("description") ? json.getString("description") : null;
		    // An absent actionstring key gives null and keeps the existing actions. An empty array
		    // gives an empty list that replaces them.
		    List<String> actionlist = new ArrayList<String>();
		    if (json.has("actionstring")) {
		    	JSONArray actions = json.getJSONArray("actionstring");	    	
		    	for (int i=0; i < actions.length(); i++) {
		    		actionlist.add(actions.getString(i));
		    	}
		    } else actionlist = null;		    		    
		    
		    // The id key is required. Without it, or with a value of the wrong type, a
		    // JSONException sends the request to the 422 reply below. Other exceptions are not
		    // caught here.
		    updateTrigger( json.getString("id"), sensorid, aktorid, flapping, limit, direction, actionlist, description );
		    
		    setStatus( Status.SUCCESS_OK );
		    Representation rep = new StringRepresentation("{\"result\": \"success\"}", MediaType.TEXT_PLAIN);
	    	return rep;
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	    
	    setStatus( Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY );
	    Representation rep = new StringRepresentation("{\"result\": \"error\", \"more\": \"Failed to parse JSON.\"}", MediaType.TEXT_PLAIN);
    	return rep;
	    
	}
	
	@Get("json")
	public Representation printTriggerAsJSON(Representation entity) throws ResourceException {
		 	Representation result = null;
		 	
		 	System.out.println("GET TriggerEvent JSON");
		 	if (this.trigger == null){			
				// Uses a template with a null id as the query. The ids are joined by hand into a
				// JSON array, with a comma only while hasNext holds, so ids t1 and t2 give
				// ["t1","t2"] and an empty result gives [].
				List<BaseTrigger> triggers = this.getContainer().queryByExample(new BaseTrigger(null));
				
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				
				for (Iterator<BaseTrigger> iterator = triggers.iterator(); iterator.hasNext();) {
            		BaseTrigger trigger = iterator.next();            		
            		sb.append("\""+trigger.getId()+"\"");		
            		if (iterator.hasNext()) sb.append(",");
				}
				
				sb.append("]");			 
			    result = new StringRepresentation(sb, MediaType.TEXT_JAVASCRIPT);
				
			 	return result;
		 	} else {    	    
			    result = new StringRepresentation( this.trigger.toJSON() );
			    
			    return result;
		 	}
	}
	
}
