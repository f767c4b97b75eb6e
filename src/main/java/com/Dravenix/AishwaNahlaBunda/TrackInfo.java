/*
 * Mutable holder for three tag strings; each field stays null until it is set.
 */
package com.Dravenix.AishwaNahlaBunda;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
