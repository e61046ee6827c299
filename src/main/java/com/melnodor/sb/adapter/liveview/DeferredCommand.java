/*
 * Pairs a command kind (check or close the connection) with a message string.
 */
package com.melnodor.sb.adapter.liveview;

public class DeferredCommand {
	public enum COMMAND { CONNECTION_OK, CLOSE_CONNECTION };
	
	final COMMAND command;
	final String msg;

	public DeferredCommand( COMMAND command, String msg ) {
		this.command = command;
		this.msg = msg;
	}
}
