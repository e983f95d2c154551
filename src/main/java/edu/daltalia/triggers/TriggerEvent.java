/*
 * Adds a threshold test and firing through the aktor to the base trigger. shouldFire compares a
 * reading with limit in the sense chosen by direction, fireAction hands the action list to the
 * aktor, and toJSON renders the trigger for the GET handler.
 */
package edu.daltalia.triggers;

import edu.daltalia.brainbox.outputs.BaseAktor;
import edu.daltalia.inputs.BaseInput;

import org.json.JSONArray;
import org.json.JSONObject;

public class TriggerEvent extends BaseTrigger {
		
	private Double flapping;
	private Double limit;
	private Integer direction;
	

	
	public Double getFlapping() {
		return flapping;
	}

	public void setFlapping(Double factor) {
		this.flapping = factor;
	}

	public Double getLimit() {
		return limit;
	}

	public void setLimit(Double limit) {
		this.limit = limit;
	}

	public Integer getDirection() {
		return direction;
	}

	public void setDirection(Integer direction) {
		this.direction = direction;
	}


	public TriggerEvent(String id, BaseInput sensor, BaseAktor aktor) {
		super(id);
		setSensor(sensor);
		setAktor(aktor);
	}

	/**
	 * A direction above zero fires on values strictly above limit, and zero or below fires on
	 * values strictly below it. With limit 20 and direction 1, 21.5 fires and 20 does not. Both
	 * direction and limit must be set before this is called.
	 */
	public Boolean shouldFire( Double value ) {
		if(this.direction>0){
			if(value > this.limit ){
				return true;
			}else{
				return false;
			}
		} else {
			if (value < this.limit){
				return true;
			}else{
				return false;
			}
		}
	}
	
	public Boolean fireAction() {
		// Without an aktor there is nothing to run, so the trigger reports false instead of
		// firing.
		if (this.getAktor() == null) {
			System.out.println("Trigger #"+this.getId()+" has no aktor.");
			return false;
		}
		System.out.println("Should fire '"+ this.getActionstring() +"' of Aktor #"+this.getAktor().getId());
		return this.getAktor().fireAction(this.getActionstring());
		
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TriggerEvent: ");
		if(this.getSensor() != null) {
			sb.append("sensor: "+this.getSensor().getId());
		}
		if(this.getAktor() != null){
			sb.append("aktor: "+ this.getAktor().getId());
		}
		
		if(this.getActionstring() != null){
			sb.append(this.getActionstring().toString());
		}
		return sb.toString();
	}
	
	@Override
	public String toJSON() {
		StringBuilder sb = new StringBuilder();		
		sb.append("{\"id\": \""+this.getId()+"\", ");
		
		if(this.getSensor() != null) {
			sb.append("\"sensorid\": \""+this.getSensor().getId()+"\", ");
		}
		if(this.getAktor() != null){
			sb.append("\"aktorid\": \""+this.getAktor().getId()+"\", ");
		}
		
		// Limit and direction are written as quoted strings, so a limit of 20.0 appears as "20.0"
		// and an unset one as "null". sensorid and aktorid are left out when unset.
		sb.append("\"limit\": \""+this.getLimit()+"\", ");
		sb.append("\"direction\": \""+this.getDirection()+"\", ");									
		
		JSONArray actionstr = new JSONArray(this.getActionstring());
		
		sb.append("\"actionstring\": "+actionstr.toString()+",");
		sb.append("\"description\": "+JSONObject.quote(String.valueOf(this.getDescription())));				
		sb.append("}");
		
		return sb.toString();
	}
}
