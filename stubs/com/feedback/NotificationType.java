/* Stand-in for the com.feedback SDK, which no registry serves: how a new reply is announced. */
package com.feedback;

public enum NotificationType {
	AlertDialog
}
