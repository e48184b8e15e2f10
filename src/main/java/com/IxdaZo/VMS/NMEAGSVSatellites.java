/*
 * Mutable holder for one satellite's PRN, elevation, azimuth and SNR.
 */
package com.IxdaZo.VMS;

public class NMEAGSVSatellites {
	public int PRN = 0;
	public int Elevation = 0;
	public int Azimuth = 0;
	public int SNR = 0;
}
