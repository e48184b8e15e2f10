/*
 * Reports progress as an integer and each completed image's file name.
 */
package com.IxdaZo.VMS;

interface Blue2CanFinishedCallBack {

	void progessUpdate(int progress);
	
	void imageCompleted(String fileName);

}
