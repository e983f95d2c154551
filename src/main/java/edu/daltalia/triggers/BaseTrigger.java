/*
 * Holds the data every trigger shares: an id, a sensor, an aktor, a description and a list of
 * action strings. shouldFire and fireAction both return false here, so a plain BaseTrigger never
 * fires unless a subclass overrides them. The resource also builds a BaseTrigger with a null id as
 * a query template when listing triggers.
 */
package edu.daltalia.triggers;

import edu.daltalia.brainbox.outputs.BaseAktor;
import edu.daltalia.inputs.BaseInput;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseTrigger {
	
	private String id;
	/**
	 * Sensor that triggers the action
	 */
	private BaseInput sensor;
	/**
	 * Aktor that carries out the action of the trigger
	 */
	private BaseAktor aktor;
	/**
	 * description of the trigger
	 */
	private String description;
	
	/**
	 * Action strings for the aktor; null when none were ever given.
	 */
	private List<String> actionstring;

	public String getId() {
		return id;
	}

	public BaseInput getSensor() {
		return sensor;
	}

	public void setSensor(BaseInput sensor) {
		this.sensor = sensor;
	}

	public BaseAktor getAktor() {
		return aktor;
	}

	public void setAktor(BaseAktor aktor) {
		this.aktor = aktor;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getActionstring() {
		return actionstring;
	}

	public void setActionstring(List<String> actionstring) {
		this.actionstring = actionstring;
	}

	public BaseTrigger(String id) {
		this.id = id;
	}

	public Boolean shouldFire( Double value ) {
		return false;
	}
		
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("BaseTrigger: ");
		return sb.toString();
	}

	public String toJSON() {
		StringBuilder sb = new StringBuilder();		
		sb.append("{\"id\": \""+this.getId()+"\", ");	
		// String.valueOf turns a null description into the text null before quoting, so this key
		// always holds a JSON string.
		sb.append("\"description\": "+JSONObject.quote(String.valueOf(this.getDescription()))+", ");
		sb.append("\"actionstring\": "+new JSONArray(this.getActionstring()));				
		sb.append("}");
		return sb.toString();
	}

	public Boolean fireAction() {
		return false;
	}
}
