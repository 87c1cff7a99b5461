/*
 * Loads remote images into ImageViews with Glide and skips the load when the Context is null or is
 * an Activity that is destroyed or finishing. The three loaders share that guard and differ only
 * in request options: a fixed placeholder color with full disk caching and center crop, a
 * caller-supplied error drawable, or caller-supplied placeholder and error drawables.
 */
package app.playback;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanvelor.R;

public class ImageLoader {
    /**
     * Non-Activity contexts, such as the application context, always count as alive.
     */
    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }

    public static void loadImage(Context context, ImageView imageView, String imageUrl) {
        if (!isContextAlive(context)) {
            return;
        }
        // Caches both source and transformed images on disk, and shows the same color while
        // loading and on failure.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.color.image_placeholder)
                .centerCrop()
                .error(R.color.image_placeholder);

        Glide.with(context)
                .load(imageUrl)
                .apply(options)
                .into(imageView);
    }

    public static void loadImageWithPlaceholder(Context context, ImageView imageView, String imageUrl, int errorDrawableId) {
        if (!isContextAlive(context)) {
            return;
        }
        // No disk strategy or crop is set here, so Glide's defaults apply.
        RequestOptions options = new RequestOptions()
                .placeholder(R.color.image_placeholder)
                .error(errorDrawableId);

        Glide.with(context)
                .load(imageUrl)
                .apply(options)
                .into(imageView);
    }

    public static void loadImageWithPlaceholders(Context context, ImageView imageView, String imageUrl, int placeholderDrawableId, int errorDrawableId) {
        if (!isContextAlive(context)) {
            return;
        }
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderDrawableId)
                .error(errorDrawableId);

        Glide.with(context)
                .load(imageUrl)
                .apply(options)
                .into(imageView);
    }
}
