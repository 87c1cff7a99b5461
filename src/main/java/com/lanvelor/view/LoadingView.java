/*
 * Builds, in code, a vertical centred column of an indeterminate spinner over a white text. show
 * and hide only switch visibilities, so they can be called in any order and any number of times.
 */
package com.lanvelor.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading indicator: a spinning progress wheel with an optional text under it. show(text) makes
 * it visible (an empty text shows the wheel alone), hide() takes it away.
 */
public class LoadingView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView messageView;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Needs the constructor's context. The text starts hidden, so the first show decides whether
     * it appears.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        messageView = new TextView(context);
        messageView.setTextColor(0xFFFFFFFF);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        messageView.setVisibility(GONE);
    }

    public void show(String message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
        progressBar.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /**
     * The text keeps its value and visibility here; hiding the whole view covers it, and the next
     * show resets both.
     */
    public void hide() {
        progressBar.setVisibility(GONE);
        setVisibility(GONE);
    }
}
