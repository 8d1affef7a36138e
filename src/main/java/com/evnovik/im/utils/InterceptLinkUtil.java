/*
 * Wraps the text in a SpannableString and gives each stretch that Patterns.WEB_URL matches its own
 * ClickableSpan. That span keeps the matched text, and a tap on it sends an ACTION_VIEW intent
 * through the Context given to the constructor.
 */
package com.evnovik.im.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;

/**
 * Makes the web links in a message's text tappable: a tap opens the link in the browser. Links in
 * one's own (isSelf) messages are drawn white, others in the link colour.
 */
public class InterceptLinkUtil {
    private final Context context;

    public InterceptLinkUtil(Context context) {
        this.context = context;
    }

    public CharSequence recordUrl(String content, final boolean isSelf) {
        // Null content yields an empty, span-free result instead of an exception.
        if (content == null) return "";
        SpannableString spannable = new SpannableString(content);
        Matcher matcher = Patterns.WEB_URL.matcher(content);
        while (matcher.find()) {
            final String url = matcher.group();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    String target = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    // NEW_TASK is required when the Context is not an activity, for example the
                    // application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // If no app can handle the link, startActivity throws
                        // ActivityNotFoundException (a RuntimeException), and the tap then does
                        // nothing.
                        context.startActivity(intent);
                    } catch (RuntimeException ignored) {
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // super applies the default link look (link colour, underline); own messages
                    // then override only the colour, with opaque white.
                    super.updateDrawState(ds);
                    if (isSelf) ds.setColor(0xFFFFFFFF);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
