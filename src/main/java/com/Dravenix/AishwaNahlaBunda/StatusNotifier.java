package com.Dravenix.AishwaNahlaBunda;

/**
 * Implemented by AudioCacheService; the screens clear their field of this type when the service disconnects.
 */
public interface StatusNotifier {
}
