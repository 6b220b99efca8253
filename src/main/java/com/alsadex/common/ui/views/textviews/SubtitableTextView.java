package com.alsadex.common.ui.views.textviews;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/** A title with subtitles below it, in smaller type. A plain setText shows the title alone. */
public class SubtitableTextView extends TextView {

    public SubtitableTextView(Context context) {
        super(context);
    }

    public SubtitableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTexts(String title, String subtitle) {
        setTexts(title, new String[]{subtitle});
    }

    public void setTexts(String title, String[] subtitles) {
        SpannableStringBuilder text = new SpannableStringBuilder(title);
        for (String subtitle : subtitles) {
            int start = text.length();
            text.append('\n').append(subtitle);
            text.setSpan(new RelativeSizeSpan(0.8f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
