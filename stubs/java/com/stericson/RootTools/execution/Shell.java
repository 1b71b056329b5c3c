/*
 * Stand-in for RootTools' com.stericson.RootTools.execution.Shell.
 * Plain stand-in: there is no root shell here, so RootTools.getShell never hands one out;
 * this type only carries the call the app makes on it.
 */
package com.stericson.RootTools.execution;

import java.io.IOException;

public class Shell {

	private Shell() {
	}

	/** No shell to run it in: always throws IOException. */
	public Command add(Command command) throws IOException {
		throw new IOException("no root shell here");
	}
}
