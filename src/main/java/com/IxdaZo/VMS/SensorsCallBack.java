/*
 * Declares one callback that receives a message string to log.
 */
package com.IxdaZo.VMS;

interface SensorsCallBack
{
	public void log(String initMessage);
}
