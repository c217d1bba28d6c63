/*
 * Checked exception carrying a message and, optionally, its underlying cause.
 */
package com.me.itom.ndm.conf;

public class ConfException extends Exception {

	public ConfException(String message, Throwable t) {
	    super(message, t);
	}
	
	public ConfException(String message) {
		super(message);
	}
}
