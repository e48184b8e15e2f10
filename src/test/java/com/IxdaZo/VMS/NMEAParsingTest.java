package com.IxdaZo.VMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.GpsStatus;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The rules by which NMEADisplay reads the sentences of the phone's GPS into GPSService's fix:
 * sentences go in where LocationManager hands them over, and the fix is what GPSService keeps.
 */
public class NMEAParsingTest extends AppTestCase {

    private GPSService fix;
    private GpsStatus.NmeaListener parser;

    @Before
    public void setUpParser() {
        fix = Robolectric.buildService(GPSService.class).create().get();
        parser = new NMEADisplay(host.app, 0, fix, false).nmeaListener;
    }

    private void feed(String... sentences) {
        for (String sentence : sentences) {
            parser.onNmeaReceived(0, sentence);
        }
    }

    @Test
    public void ggaRmcAndGllFillTheFixAndSkipWhatCarriesNone() {
        feed(GPSServiceTest.GGA);
        assertEquals("12:35:19.00", fix.nmeaUTCTime);
        assertEquals("4807.038N", fix.nmeaLatitude);
        assertEquals("01131.000E", fix.nmeaLongitude);
        assertEquals("1", fix.NMEAQuality);
        assertEquals("08", fix.nmeaSatellitesTracked);
        assertEquals("545.4", fix.nmeaAltitude);
        // a GGA without a time carries no fix and changes nothing
        feed("$GPGGA,,4900.000,N,00200.000,E,1,05,1.0,10.0,M,,M,,");
        assertEquals("4807.038N", fix.nmeaLatitude);
        // a GGA cut short sets only what it holds; a time under six characters is no time
        feed("$GPGGA,1236,4810.000");
        assertNull(fix.nmeaUTCTime);
        assertEquals("4807.038N", fix.nmeaLatitude);

        feed(GPSServiceTest.RMC);
        assertEquals(22.4f, fix.NMEASpeed, 1e-6);
        assertEquals(84.4f, fix.NMEABearing, 1e-6);
        assertEquals("03/15/2024", fix.nmeaUTCDate);
        // the void RMC without a time is skipped; a void one with a time is read all the same
        feed(GPSServiceTest.RMC_VOID);
        assertEquals("12:35:19.00", fix.nmeaUTCTime);
        assertEquals("4807.038N", fix.nmeaLatitude);
        feed("$GPRMC,123700.5,V,,,,,,,,,,N");
        assertEquals("12:37:00.5", fix.nmeaUTCTime);
        assertEquals("", fix.nmeaLatitude);
        // malformed and empty numbers count as 0, a short date is no date
        feed("$GPRMC,123800,A,4807.1,N,01131.2,E,fast,,1503");
        assertEquals("4807.1N", fix.nmeaLatitude);
        assertEquals(0f, fix.NMEASpeed, 0f);
        assertEquals(0f, fix.NMEABearing, 0f);
        assertNull(fix.nmeaUTCDate);

        // GLL gives its time (field 5) only, and only when it reaches that field
        feed("$GPGLL,4916.45,N,12311.12,W,225444,A");
        assertEquals("22:54:44", fix.nmeaUTCTime);
        assertEquals("4807.1N", fix.nmeaLatitude);
        feed("$GPGLL,4916.45,N,12311.12,W");
        assertEquals("22:54:44", fix.nmeaUTCTime);
    }

    @Test
    public void gsaGivesFixTypeUsedSatellitesAndDops() {
        feed(GPSServiceTest.GSA);
        assertEquals("3D", fix.nmeaFixType);
        int[] used = fix.NMEAGSASatelliteFixes;
        assertEquals(5, Arrays.stream(used).filter(prn -> prn != 0).count());
        assertEquals(24, used[24]);
        assertEquals(2.5f, fix.NMEAdop, 1e-6);
        assertEquals(1.3f, fix.NMEAhdop, 1e-6);
        assertEquals(2.1f, fix.NMEAvdop, 1e-6); // checksum stripped
        // without a fix the list of used satellites stays as it was; a malformed fix type is no fix
        feed("$GPGSA,A,1,,,,,,,,,,,,,99.99,99.99,*30");
        assertEquals("No", fix.nmeaFixType);
        assertEquals(0f, fix.NMEAvdop, 0f);
        assertEquals(24, fix.NMEAGSASatelliteFixes[24]);
        feed("$GPGSA,A,x,04,,,,,,,,,,,,1.0,1.0,1.0");
        assertEquals("No", fix.nmeaFixType);
        // a new fix lists its satellites anew, leaving out PRNs of 255 and above
        feed("$GPGSA,A,2,254,255,300,,,,,,,,,,1.0,1.0,1.0");
        assertEquals("2D", fix.nmeaFixType);
        assertEquals(1, Arrays.stream(fix.NMEAGSASatelliteFixes).filter(prn -> prn != 0).count());
        assertEquals(254, fix.NMEAGSASatelliteFixes[254]);
        // a GSA cut short before its fix type is dropped whole
        feed("$GPGSA,A");
        assertEquals("2D", fix.nmeaFixType);
    }

    @Test
    public void gsvCycleIsPublishedOnceAllSatellitesInViewAreRead() {
        feed("$GPGSV,2,1,05,04,45,120,40,05,30,200,35,09,10,050,,12,05,330,20",
                "$GPGSV,2,2,05,300,60,090,45*7A");
        assertEquals("05", fix.nmeaSatellitesInView);
        NMEAGSVSatellites[] view = fix.gsvSatDataCopy;
        assertArrayEquals(new int[] {4, 5, 9, 12, 300}, Arrays.stream(view).mapToInt(s -> s.PRN).toArray());
        assertArrayEquals(new int[] {40, 35, 0, 20, 45}, Arrays.stream(view).mapToInt(s -> s.SNR).toArray());
        assertEquals(120, view[0].Azimuth);
        assertEquals(60, view[4].Elevation);
        // a cycle whose satellites fall short of the count in view is not published
        feed("$GPGSV,1,1,03,07,10,100,20");
        assertEquals("03", fix.nmeaSatellitesInView);
        assertEquals(5, fix.gsvSatDataCopy.length);
        // the count alone is taken from a sentence without satellites
        feed("$GPGSV,1,1,00");
        assertEquals("00", fix.nmeaSatellitesInView);
        assertEquals(5, fix.gsvSatDataCopy.length);
    }
}
