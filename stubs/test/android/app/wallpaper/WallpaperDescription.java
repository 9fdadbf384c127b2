/*
 * Stand-in for a part of the host: an empty android.app.wallpaper.WallpaperDescription, an API 36
 * class that Robolectric 4.18.1's ShadowWallpaperManager names and android-all 15 lacks. Without it
 * WallpaperManager.getInstance throws NoClassDefFoundError under Robolectric. Tests only.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
