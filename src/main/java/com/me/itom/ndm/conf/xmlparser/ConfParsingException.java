/*
 * Declares the checked exception used to report failures while parsing or checking configuration
 * templates.
 */
package com.me.itom.ndm.conf.xmlparser;

public class ConfParsingException extends Exception
{
	public ConfParsingException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ConfParsingException(String message)
	{
		super(message);
	}
}
