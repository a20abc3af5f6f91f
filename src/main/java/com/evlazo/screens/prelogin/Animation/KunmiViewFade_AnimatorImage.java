package com.evlazo.screens.prelogin.Animation;

import android.widget.ImageView;

/**
 * Fades an ImageView through the given image resources in turn, one per cycle: each image fades
 * in, stays, fades out, and the next one follows; after the last image the first one comes again.
 */
public class KunmiViewFade_AnimatorImage {

    private final ImageView imageView;
    private final int fadeInDuration;
    private final int fadeOutDuration;
    private final int displayDuration;
    private final int[] images;

    /**
     * @param imageView       the view whose image changes
     * @param fadeInDuration  milliseconds to fade an image in
     * @param fadeOutDuration milliseconds to fade it out
     * @param displayDuration milliseconds an image stays fully shown between the two fades
     * @param images          the drawable resource ids, in the order they are shown
     */
    public KunmiViewFade_AnimatorImage(ImageView imageView, int fadeInDuration, int fadeOutDuration, int displayDuration, int[] images) {
        this.imageView = imageView;
        this.fadeInDuration = fadeInDuration;
        this.fadeOutDuration = fadeOutDuration;
        this.displayDuration = displayDuration;
        this.images = images;
    }

    /**
     * Starts with the first image. Nothing happens without a view or images.
     */
    public void startAnimation() {
        if (imageView == null || images == null || images.length == 0) {
            return;
        }
        animate(0);
    }

    private void animate(final int index) {
        imageView.setImageResource(images[index]);
        KunmiViewFade_Animator.fade(imageView, fadeInDuration, fadeOutDuration, displayDuration, new Runnable() {
            @Override
            public void run() {
                // The next image follows; after the last one the cycle starts again.
                animate((index + 1) % images.length);
            }
        });
    }
}
