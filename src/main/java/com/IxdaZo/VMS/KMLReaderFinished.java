/*
 * Callback with one method, KMLcompleted, taking and returning nothing.
 */
package com.IxdaZo.VMS;

interface KMLReaderFinished 
{
	public abstract void KMLcompleted();
}
