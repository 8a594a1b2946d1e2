/*
 * Checked exception with no state; Response.errorResponseFor turns it into code 1001.
 */
package com.mimelor.exception;

public class NoInternetConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;
}
