/*
 * Builds one styled text from a title and any number of subtitles and shows it in this TextView.
 */
package com.alsadex.common.ui.views.textviews;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.graphics.Typeface;
import android.widget.TextView;

/** A title in bold with its subtitles below it, one line each. */
public class SubtitableTextView extends TextView {

    public SubtitableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTexts(String title, String... subtitles) {
        SpannableStringBuilder text = new SpannableStringBuilder(title);
        // Bold covers only the title's characters; exclusive bounds keep it from spreading onto
        // text appended later.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (String subtitle : subtitles) {
            int start = text.length();
            text.append('\n').append(subtitle);
            // The span starts at the newline, so each subtitle and its line break are drawn at 85%
            // of the base size.
            text.setSpan(new RelativeSizeSpan(0.85f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
