package com.Dravenix.AishwaNahlaBunda;

public class AudioService extends android.app.Service { public enum PlayerState {Preparing, Playing, Paused, Stopped} public static void onPlaylistLoaded(Playlist p) {} public static void onPlaylistExpanded(Playlist p) {} public android.os.IBinder onBind(android.content.Intent i) { return null; } }
