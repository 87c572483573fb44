// Test-only stand-in: Robolectric 4.18.1's WallpaperManager shadow names this class (API 36) in
// its method signatures, and the sdk 35 android-all jar has none, so WallpaperManager.getInstance
// failed to load. Nothing calls it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
