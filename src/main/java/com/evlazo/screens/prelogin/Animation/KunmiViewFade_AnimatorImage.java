package com.evlazo.screens.prelogin.Animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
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

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(fadeInDuration);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // The fade out starts once the image has faded in and stayed for displayDuration.
        fadeOut.setStartOffset(fadeInDuration + displayDuration);
        fadeOut.setDuration(fadeOutDuration);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next image follows; after the last one the cycle starts again.
                animate((index + 1) % images.length);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(animation);
    }
}
