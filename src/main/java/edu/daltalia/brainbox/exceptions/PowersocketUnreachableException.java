package edu.daltalia.brainbox.exceptions;

/**
 * Die Steckdosenleiste antwortet nicht wie erwartet auf den Login.
 */
public class PowersocketUnreachableException extends Exception {
	private static final long serialVersionUID = 1L;
}
