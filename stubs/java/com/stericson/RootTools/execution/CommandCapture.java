/*
 * Stand-in for RootTools' com.stericson.RootTools.execution.CommandCapture.
 * Plain stand-in: a shell command that is never run, since there is no root shell here.
 */
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {

	public CommandCapture(int id, String... command) {
		super(id, command);
	}

	/** Nothing runs, so there is no output to keep. */
	@Override
	public void output(int id, String line) {
	}
}
