package com.evlazo.screens.prelogin.Animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * Fades a TextView through the given texts in turn, one per cycle: each text fades in, stays,
 * fades out, and the next one follows; after the last text the first one comes again.
 */
public class KunmiViewFade_Animator {

    private final TextView textView;
    private final int fadeInDuration;
    private final int fadeOutDuration;
    private final int displayDuration;
    private final String[] texts;

    /**
     * @param textView        the view whose text changes
     * @param fadeInDuration  milliseconds to fade a text in
     * @param fadeOutDuration milliseconds to fade it out
     * @param displayDuration milliseconds a text stays fully shown between the two fades
     * @param texts           the texts, in the order they are shown
     */
    public KunmiViewFade_Animator(TextView textView, int fadeInDuration, int fadeOutDuration, int displayDuration, String[] texts) {
        this.textView = textView;
        this.fadeInDuration = fadeInDuration;
        this.fadeOutDuration = fadeOutDuration;
        this.displayDuration = displayDuration;
        this.texts = texts;
    }

    /**
     * Starts with the first text. Nothing happens without a view or texts.
     */
    public void startAnimation() {
        if (textView == null || texts == null || texts.length == 0) {
            return;
        }
        animate(0);
    }

    private void animate(final int index) {
        textView.setText(texts[index]);
        fade(textView, fadeInDuration, fadeOutDuration, displayDuration, new Runnable() {
            @Override
            public void run() {
                // The next text follows; after the last one the cycle starts again.
                animate((index + 1) % texts.length);
            }
        });
    }

    /**
     * Fades the view in, keeps it shown for displayDuration, fades it out and then runs next;
     * the image animator shares it.
     */
    static void fade(View view, int fadeInDuration, int fadeOutDuration, int displayDuration, final Runnable next) {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(fadeInDuration);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // The fade out starts once the view has faded in and stayed for displayDuration.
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
                next.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }
}
