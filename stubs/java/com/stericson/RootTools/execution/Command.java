/*
 * Stand-in for RootTools' com.stericson.RootTools.execution.Command.
 * Plain stand-in: a shell command that is never run, since there is no root shell here.
 */
package com.stericson.RootTools.execution;

public abstract class Command {

	public Command(int id, String... command) {
	}

	/** Called with each line the command prints. */
	public abstract void output(int id, String line);

	/** Nothing runs, so there is nothing to wait for. */
	public void waitForFinish() throws InterruptedException {
	}
}
