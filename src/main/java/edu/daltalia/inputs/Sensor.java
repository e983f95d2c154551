/*
 * Stores a numeric reading as a time-ordered history of at most ten values, the newest of which is
 * the current value. setInput parses text into setValue, which timestamps and appends the reading
 * and evicts the oldest at the limit; getInput and getValue read back the newest entry. toJSON
 * renders the id, input, type, full history and comment.
 */
package edu.daltalia.inputs;

import java.util.Date;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Universaler Datenempfänger, der im System verwendet wird an sich.
 */
public class Sensor extends BaseInput {
	private String location; // Ort des Sensors
	private String measure; // Einheit der Messung (z.B. Temperatur)
	private Integer flapzone;
	/**
	 * Keys are insertion times, so firstKey is the oldest and lastKey the newest; two values set
	 * within the same millisecond share a key and the later replaces the earlier.
	 */
	protected SortedMap<Date,Double> history = new TreeMap<Date,Double>(); // Haelt die letzten Werte als History
	protected static final Integer HISTORY_LIMIT = 10; // Feste History-Groeße

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMeasure() {
		return measure;
	}

	public void setMeasure(String measure) {
		this.measure = measure;
	}
	
	@Override
	public String getInput() {
		if (this.getValue() != null) {
			return this.getValue().toString();
		} else {
			return null;
		}
	}
	
	@Override
	public void setInput(String input) {
		// Double.parseDouble throws NumberFormatException for non-numeric text and
		// NullPointerException for null, so no value is stored in those cases.
		this.setValue(Double.parseDouble(input));
	}

	public Double getValue() {
		if (this.history != null && this.history.size() > 0) {
			return this.history.get(this.history.lastKey());
		} else {
			return null;
		}
	}

	/**
	 * With ten entries the oldest is removed before the insert, keeping the size at ten.
	 */
	public void setValue(Double value) {
		if (history.size() == HISTORY_LIMIT) {
			// Wenn 10 History-Elemente -> Erstes entfernen (Queue)
			this.history.remove(this.history.firstKey());
		}
		Date now = new Date();
		this.history.put(now, value);
	}
	
	/**
	 * Returns the live map, so changes made by a caller alter this sensor's history.
	 */
	public SortedMap<Date,Double> getHistory() {
		return this.history;
	}

	public Integer getFlapzone() {
		return flapzone;
	}

	public void setFlapzone(Integer flapzone) {
		this.flapzone = flapzone;
	}

	/**
	 * Konstruktor setzt die Sensor-ID
	 */
	public Sensor(String sensorid) {
		super(sensorid);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Sensor #"+this.getId()+" = "+this.getValue()+"@"+this.getLocation()+"\n");
		return sb.toString();
	}
	
	@Override
	public String toJSON() {
		StringBuilder json = new StringBuilder();
		json.append("{\n");
		json.append("\t\"id\": \"" + this.getId() + "\",\n");
		// A sensor without history yields null here, which is written as the quoted text "null".
		json.append("\t\"input\": \"" + this.getInput() + "\",\n");
		json.append("\t\"type\": \"" + this.getType() + "\",\n");
		json.append("\t\"history\": [\n");
		Set<Date> pastValues = this.history.keySet();
		for (Date date : pastValues) {
			// A comma follows every entry except the newest one; an empty history produces an
			// empty array.
			json.append("\t\t{\"date\": \"" + date.toString() + "\", \"value\": " + this.history.get(date) + "}");
			if (!this.history.lastKey().equals(date)) {
				json.append(",\n");
			}
		}
		json.append("],\n");
		json.append("\t\"comment\": " + JSONObject.quote(String.valueOf(this.getComment())) + "\n");
		json.append("}");
		
		return json.toString();
	}
}
