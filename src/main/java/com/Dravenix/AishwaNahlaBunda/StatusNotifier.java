package com.Dravenix.AishwaNahlaBunda;

/**
 * Implemented by AudioCacheService; the screens hold the bound service under this type.
 */
public interface StatusNotifier {
}
