/*
 * A FrameLayout whose constructor adds two children in a fixed order: the label at index 0,
 * filling the view, and the progress bar at index 1, centred and hidden. Callers rely on that
 * order. setHighlighted is the single place that keeps the flag, the text and the colour in step.
 * The view does not toggle itself on click, and the progress bar is shown or hidden apart from the
 * highlight.
 */
package com.brarolia.teddybearzipperlock.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarolia.teddybearzipperlock.R;

/**
 * The locker's on/off switch: a word on a coloured face, green and "ON" when highlighted, grey and
 * "OFF" when not, with a progress bar that can be shown over it.
 */
public class HighlightingView extends FrameLayout {

    private final TextView label;
    private final ProgressBar progressBar;
    private boolean highlighted;

    public HighlightingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        // TextView.setTextSize(float) takes scaled pixels, so the label follows the user's font
        // scale.
        label.setTextSize(32);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        // Added second so it is drawn over the label; ToggleActivityTest reaches it with
        // getChildAt(1).
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Goes through the same setter, so a new view starts as grey "OFF" with the flag false
        // rather than with an empty label.
        setHighlighted(false);
    }

    public void setTypeface(Typeface typeface) {
        label.setTypeface(typeface);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        // The flag is stored so that isHighlighted reports the last state set here, not anything
        // read back from the colour or text.
        this.highlighted = highlighted;
        label.setText(highlighted ? R.string.switch_on : R.string.switch_off);
        setBackgroundColor(highlighted ? Color.rgb(46, 160, 67) : Color.rgb(97, 97, 97));
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }
}
