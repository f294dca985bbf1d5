/*
 * Base for workers whose background thread pumps data through a FIFO: the thread stores any
 * IOException in theException, then sets isFinished under myLock; waitFor blocks until that, calls
 * discard on the FIFO and rethrows the stored error.
 */
package com.pridatia.TitaniumBackup.crypto;

import android.content.Context;

import java.io.File;
import java.io.IOException;

abstract class FIFO_Worker {
	final Object  myLock       = new Object();
	boolean       isFinished   = false;
	IOException   theException = null;
	final FIFO    myFIFO;
	
	public FIFO_Worker (final Context appContext) throws IOException, InterruptedException {
		myFIFO = new FIFO(appContext);
	}
	
	public void waitFor() throws IOException, InterruptedException {
		synchronized(myLock) {
			while (!isFinished) myLock.wait();
		}
		myFIFO.discard();
		if (theException != null) throw theException;
	}
	
	public File getFIFO() {
		return myFIFO.getFile();
	}
}
