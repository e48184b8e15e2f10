/*
 * Declares a single no-argument notification method, downloadCountUpdated.
 */
package com.IxdaZo.VMS;

interface OSMTileDownloadCallBack {
    public void downloadCountUpdated();
}
