/*
 * Stand-in for RootTools' com.stericson.RootTools.RootTools.
 * Plain stand-in for a device's root shell: there is no root shell here, so access is never given
 * and asking for the shell throws RootDeniedException; callers take the system installer path.
 * Only the members the app calls.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootTools {

	/** No root shell here: always false. */
	public static boolean isAccessGiven() {
		return false;
	}

	/** No root shell here: always throws RootDeniedException. */
	public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
		throw new RootDeniedException("no root shell here");
	}
}
