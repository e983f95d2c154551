/*
 * REST resource for sensors, addressed by the "sensorid" URL attribute, or for the list of all
 * sensors when no stored sensor matches. doInit resolves the sensor before the handlers run. A
 * JSON POST creates or updates a sensor named by the body's "id" and saves it through the
 * application, and a JSON GET returns one sensor's JSON or the list of ids.
 */
package edu.daltalia.resources;

import edu.daltalia.brainbox.BrainApplication;
import edu.daltalia.inputs.Sensor;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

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
 * API fuer Sensoren. 
 * Interagiert und manipuliert das Objekt Sensor.java.
 * 
 *
 */
public class SensorResource extends BrainBaseResource {
	
	private Sensor sensor;
	private String sensorid;
	
	@Override
	public void doInit() {
		// Null when the attribute is absent or no stored sensor matches; GET then answers with the
		// list of sensor ids.
		this.sensorid = (String)getRequestAttributes().get("sensorid");
		this.sensor = findSensor(this.sensorid);
	}
	
	private Sensor findSensor(String sensorid) {
		return ((BrainApplication)getApplication())
				.getSensorById(sensorid);
	}
	
	/**
	 * valueChanged tells the application whether a new reading was appended, alongside saving the
	 * sensor.
	 */
	private Boolean saveSensor(Sensor sensor, Boolean valueChanged) {
		((BrainApplication)getApplication()).saveSensor(sensor, valueChanged);
    	return true;
    }
	
	/**
	 * An unknown id creates a new sensor with no other field required; only non-null arguments are
	 * applied, and a value is appended to the history with the current time.
	 */
	private void updateSensor(String id, Double newvalue, String comment, String location, String type) {
		Sensor updateSensor = findSensor(id);
		if (updateSensor == null) {
        	updateSensor = new Sensor(id);
        }
        Boolean valueChanged = false;
        if (newvalue != null) {
    		updateSensor.setValue(newvalue);
    		valueChanged = true;
        }
        if (comment != null) {
        	updateSensor.setComment(comment);
        }
        if (location != null) {
        	updateSensor.setLocation(location);
        }
        if (type != null) {
        	updateSensor.setType(type);
        }
        this.saveSensor(updateSensor, valueChanged);
	}
    
    /**
     * JSON-Requests an einen Sensor
     */
    @Post("json")
	public Representation jsonactionReceived(Representation entity) {
        System.out.println("=== JSON POST to Sensor ===");
        try {
	        JSONObject json = new JSONObject(entity.getText());
	        // Only "id" is mandatory; without it json.getString throws and the reply is 422. The
	        // body's id, not the URL's sensorid, selects the sensor to update.
	        Double newvalue = json.has("value") ? json.getDouble("value") : null;
            String comment = json.has("comment") ? json.getString("comment") : null;
            String location = json.has("location") ? json.getString("location") : null;
            String type = json.has("type") ? json.getString("type") : null;
            
            this.updateSensor(json.getString("id"), newvalue, comment, location, type);
	        setStatus(Status.SUCCESS_OK);
	        Representation rep = new StringRepresentation("{\"result\": \"success\"}", MediaType.TEXT_PLAIN);
	        return rep;
        } catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Reached only after a JSONException or IOException; other runtime exceptions are not
        // caught here.
        setStatus(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY);
        Representation rep = new StringRepresentation("{\"result\": \"error\", \"more\": \"Failed to parse JSON.\"}", MediaType.TEXT_PLAIN);
        return rep;
	}

    /**
     * JSON-Repraesentation fuer Sensor oder Sensorliste (per GET)
     */
	@Get( "json" )
    public Representation printSensorAsJSON(Representation entity) throws ResourceException {
        Representation result = null;
        
        System.out.println("GET JSON Sensor #" + sensorid + " = " + (this.sensor == null ? "null" : this.sensor.toString()));
        
        if (this.sensor == null) {
	    	// -- Liste von Sensoren --
	        StringBuilder sb = new StringBuilder();
        	sb.append("[");
	    	// db4o query-by-example ignores the null id of the prototype, so every stored Sensor
	    	// is returned and only its id is written.
	    	List<Sensor> sensors = this.getContainer().queryByExample(new Sensor(null));
	        Iterator<Sensor> iterator = sensors.iterator();
	        while (iterator.hasNext()) {
	        	Sensor sensor = iterator.next();
	        	sb.append("\""+sensor.getId()+"\"");
	        	if (iterator.hasNext()) {
	        		sb.append(",");
	        	}
	        }
	        sb.append("]");
	        result = new StringRepresentation(sb, MediaType.TEXT_JAVASCRIPT);
        } else {
        	// -- Detailbeschreibung eines Sensors --
        	result = new StringRepresentation(this.sensor.toJSON());
        }
        
        return result;
    }
}
