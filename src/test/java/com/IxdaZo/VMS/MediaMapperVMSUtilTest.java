package com.IxdaZo.VMS;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaMapperVMSUtilTest {

    @Test
    public void slopeSplitsIntoHorizontalAndVerticalForLevelUphillAndDownhill() {
        // level: the whole slope is horizontal, nothing vertical
        assertEquals(100.0, MediaMapperVMSUtil.calcHorizontalFromSlopeAngle(100.0, 0.0), 1e-9);
        assertEquals(0.0, MediaMapperVMSUtil.calcVerticalFromSlopeAngle(100.0, 0.0), 1e-9);
        // uphill and downhill give the same magnitudes
        assertEquals(50.0, MediaMapperVMSUtil.calcHorizontalFromSlopeAngle(100.0, 60.0), 1e-9);
        assertEquals(50.0, MediaMapperVMSUtil.calcHorizontalFromSlopeAngle(100.0, -60.0), 1e-9);
        assertEquals(50.0, MediaMapperVMSUtil.calcVerticalFromSlopeAngle(100.0, -30.0), 1e-9);
    }
}
