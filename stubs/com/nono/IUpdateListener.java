/* Stand-in for the com.nono update SDK, which no registry serves: the update check's callback. */
package com.nono;

public interface IUpdateListener {
	/** 0 new version, 1 no new version, 2 no connection, 3 check failed. */
	void onUpdateReturned(int status);
}
