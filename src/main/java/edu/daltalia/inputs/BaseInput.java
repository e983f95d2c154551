/*
 * Holds the id given at construction plus a settable type and comment for an input. Subclasses
 * supply the current reading as a string through getInput and setInput, and their own JSON form
 * through toJSON.
 */
package edu.daltalia.inputs;

/**
 * Basis aller Eingaben (z.B. Sensor): ID, Typ und Kommentar.
 */
public abstract class BaseInput {
	private String id;
	private String type;
	private String comment;

	public BaseInput(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public abstract String getInput();

	public abstract void setInput(String input);

	public abstract String toJSON();
}
