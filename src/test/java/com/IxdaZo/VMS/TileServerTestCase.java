package com.IxdaZo.VMS;

import org.junit.After;
import org.junit.Before;

import standin.TileServer;

/** Base of the tests that fetch map tiles: the stand-in tile server runs for each test. */
public abstract class TileServerTestCase extends AppTestCase {

    protected TileServer server;

    @Before
    public void startTileServer() {
        server = TileServer.start();
    }

    @After
    public void stopTileServer() {
        server.stop();
    }
}
