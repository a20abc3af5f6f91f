package com.google.android.exoplayer.text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ExoPlayer 1.x's SubtitleLayout: a plain View that holds the cues it is given. No
 * captions are decoded, so it draws nothing.
 */
public final class SubtitleLayout extends View {

    private List<Cue> cues = Collections.emptyList();

    public SubtitleLayout(Context context) {
        super(context);
    }

    public SubtitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCues(List<Cue> cues) {
        this.cues = cues == null ? Collections.<Cue>emptyList() : cues;
        invalidate();
    }
}
