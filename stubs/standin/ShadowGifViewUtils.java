/*
 * STAND-IN (not part of the app): android-gif-drawable's GIF renderer. Its decoder is a native Android library
 * that does not load on the JVM, so GifImageView is told that no resource or URI is a GIF it can play: it then
 * shows its drawable as a plain ImageView does.
 */
package standin;

import android.net.Uri;
import android.widget.ImageView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }

    @Implementation
    protected static boolean setGifImageUri(ImageView imageView, Uri uri) {
        return false;
    }
}
