/* Stand-in for the com.nono update SDK, which no registry serves: the update server's message. */
package com.nono;

public class UpdateMsg {
	public int versionCode;
	/** The download address; empty until an update check has answered. */
	public String softUrl = "";
}
