package com.fenrerex.assistant.video.data;

/**
 * A screen whose list fragment tells it how the list scrolls: hide() when it scrolls up
 * (towards its top), show2() when it scrolls down.
 */
public interface FloatingBarListener {
    void hide();

    void show2();
}
