/*
 * Hooks the image loader's completion callback to run FadeInBitmapDisplayer's animation on an
 * ImageView, keyed by image URI.
 */
package com.peltenor.sdk.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Image loading listener that fades an image in the first time its URI is displayed; later
 * displays of the same URI show it at once.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

    private static final int FADE_IN_MILLIS = 500;

    /**
     * Shared by every listener, so an image is faded in only once per process.
     */
    static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Set.add returns false for a URI already seen, so the check and the record are one step
        // on the synchronized set. It is tested last, so a failed load (null bitmap) or a view
        // that is not an ImageView does not use up the first display.
        if (loadedImage != null && view instanceof ImageView && displayedImages.add(imageUri)) {
            FadeInBitmapDisplayer.animate(view, FADE_IN_MILLIS);
        }
    }
}
