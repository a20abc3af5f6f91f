/*
 * Immutable event pairing a Video with a ModeEnum value. Both are set in the constructor and
 * exposed only through getters, with no setters.
 */
package com.evlazo.events;

import com.evlazo.models.Video;

public class SwitchVideoEvent {

    public enum ModeEnum {
        AUTO,
        MANUAL
    }

    private Video video;
    private ModeEnum mode;

    public SwitchVideoEvent(Video video, ModeEnum modeEnum) {
        this.video = video;
        this.mode = modeEnum;
    }

    public ModeEnum getMode() {
        return mode;
    }

    public Video getVideo() {
        return video;
    }
}
