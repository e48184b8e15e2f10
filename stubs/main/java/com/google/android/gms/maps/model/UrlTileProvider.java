package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * Stands in for Google's tile source that names each tile by a URL.
 */
public abstract class UrlTileProvider implements TileProvider {

    /** Tiles of width x height pixels; the size is not used here. */
    public UrlTileProvider(int width, int height) {
    }

    /** The URL of tile x, y at the given zoom, or null for no tile. */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
