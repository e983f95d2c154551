package edu.daltalia.brainbox.outputs;

import java.util.List;

/**
 * Basis aller Aktoren (z.B. Powersocket), die ein Trigger ausloesen kann.
 */
public abstract class BaseAktor {
	private String id;
	private String comment;

	public BaseAktor(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Fuehrt die Aktionen des Triggers aus.
	 * @return true, wenn die Aktion ausgefuehrt wurde
	 */
	public abstract Boolean fireAction(List<String> actions);
}
