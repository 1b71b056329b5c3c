/*
 * Stand-in for RootTools' com.stericson.RootTools.exceptions.RootDeniedException.
 * Plain stand-in: thrown when root access is asked for; there is no root shell here.
 */
package com.stericson.RootTools.exceptions;

public class RootDeniedException extends Exception {
	private static final long serialVersionUID = 1L;

	public RootDeniedException(String message) {
		super(message);
	}
}
