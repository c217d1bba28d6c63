package com.me.itom.ndm.conf.openfw.script;

/**
 * Exception class for Exceptions occurred during the execution of the script.
 * 
 */
public class ScriptExecutionException extends Exception {

	/**
	 * Only a message is kept; no cause can be attached.
	 */
	public ScriptExecutionException(String message) {
		super(message);
	}
}
