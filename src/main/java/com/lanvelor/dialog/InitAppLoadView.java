/*
 * Loading panel that both constructors inflate into itself; setMessage makes the panel visible and
 * shows the given text.
 */
package com.lanvelor.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelor.R;

public class InitAppLoadView extends LinearLayout {

    private TextView messageView;

    public InitAppLoadView(Context context) {
        super(context);
        initViews();
    }

    public InitAppLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the inflated layout as children of this LinearLayout,
        // so message is looked up inside it.
        View view = inflater.inflate(R.layout.layout_base_load, this);
        messageView = view.findViewById(R.id.message);
    }

    public void setMessage(String message) {
        setVisibility(VISIBLE);
        messageView.setText(message);
    }

}
