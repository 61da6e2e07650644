package com.dorlarel.android.vanguard.data;

/**
 * Receiver for SCDevice.update and requestRender, which call it only after setDataUpdater gave a
 * non-null observer.
 */
public interface DataObserver {
	
	/**
	 * ViewInfoUpdate
	 * 
	 * @param state
	 * @param frameWidth
	 * @param frameHeight
	 * @param pipeID
	 * @param playHandel
	 */
	public void ViewInfoUpdate(int state, int frameWidth, int frameHeight, int pipeID, int playHandel);
	
	/**
	 * viewUpdate
	 * 
	 * @param pipeID
	 * @param playHandel
	 */
	public void viewUpdate(int pipeID, int playHandel);

}
