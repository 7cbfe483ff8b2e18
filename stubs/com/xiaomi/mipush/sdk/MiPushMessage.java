/* Stand-in for the push SDK's message (com.xiaomi.mipush.sdk, not served): its text and topic. */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String content;
    private final String topic;

    public MiPushMessage(String content, String topic) {
        this.content = content;
        this.topic = topic;
    }

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        return "MiPushMessage{topic=" + topic + ", content=" + content + "}";
    }
}
