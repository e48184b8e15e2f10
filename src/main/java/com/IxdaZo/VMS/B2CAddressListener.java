/*
 * Callback that receives an updated array of addresses.
 */
package com.IxdaZo.VMS;

interface B2CAddressListener {

	public abstract void onB2CAddressListUpdate(String[] addresses);

}
