/*
 * Checked exception with no state; Response.errorResponseFor turns it into code 1006.
 */
package com.mimelor.exception;

public class NotSignedInException extends Exception
{
	private static final long serialVersionUID = 1L;
}
