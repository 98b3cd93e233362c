/*
 * The host's wallpaper: Robolectric 4.18.1's own shadow of WallpaperManager names a class of SDK 36
 * and fails to load on SDK 35, so this one, set in robolectric.properties, stands in with no
 * wallpaper set.
 */
package us.welretia.spytoolkitfree;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {

    @Implementation
    protected Drawable getFastDrawable() {
        return null;
    }
}
