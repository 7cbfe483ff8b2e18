package com.fenrerex.assistant.video.model;

import java.io.Serializable;

/**
 * A TV screenshot shared for a video: its subject and picture url.
 */
public class Screenshot implements Serializable {
    private String subject;
    private String url;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
