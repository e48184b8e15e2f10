package com.google.android.gms.maps.model;

/**
 * Stands in for Google's tile source of a tile overlay. No map is drawn here, so no tile is
 * ever asked for.
 */
public interface TileProvider {
}
