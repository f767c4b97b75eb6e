package com.Dravenix.AishwaNahlaBunda;

/**
 * How remote tracks are played. Only STREAM is used.
 */
public enum StreamMode {STREAM, DOWNLOAD}
