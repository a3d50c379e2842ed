/*
 * Plain holder of three public string tags, each null until set.
 */
package com.ixviRex.myapp;

/** A track's artist, album and year tags (handed to a MetadataCallback). */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
