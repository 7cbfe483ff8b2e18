package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns the #topic# marks of a screenshot's subject into links that report the topic. */
public class SpanHelper {
    private static final Pattern TOPIC = Pattern.compile("#([^#]+)#");

    public interface OnTopicClickListener {
        void onTopicClick(String topicName);
    }

    public static CharSequence buildSpannable(String text, final OnTopicClickListener listener) {
        if (text == null) {
            return "";
        }
        SpannableString span = new SpannableString(text);
        Matcher m = TOPIC.matcher(text);
        while (m.find()) {
            final String topic = m.group(1);
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        listener.onTopicClick(topic);
                    }
                }
            }, m.start(), m.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
