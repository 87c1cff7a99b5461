/*
 * Confirmation dialog that shows a question with OK and cancel buttons, plus a third button that
 * the four-argument constructor can add. Each button reports to the listener set by setListener,
 * if there is one, and then dismisses the dialog. The isNormal flag changes only the cancel
 * button's icon and label.
 */
package com.lanvelor.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvelor.R;

public class ChoiceDialog extends BaseDialog {

    private ChoiceListener listener;

    public ChoiceDialog(Context context, String question, boolean isNormal) {
        super(context, -1);
        setContentView(R.layout.dialog_choice);
        findViewById(R.id.submit).setOnClickListener(view -> onOkClick(view));
        TextView questionView = findViewById(R.id.question);
        questionView.setText(question);
        // Focusing OK at construction makes it the button selected first for key navigation.
        findViewById(R.id.submit).requestFocus();
        findViewById(R.id.cancel).setOnClickListener(view -> onCancelClick(view));
        // isNormal picks the plain cancel icon and label; false switches to the red back icon and
        // the cancel_cl text.
        if(isNormal) {
            ((ImageView)findViewById(R.id.cancel)).setImageResource(R.drawable.cancel);
            ((TextView)findViewById(R.id.cancel_text)).setText(getContext().getString(R.string.cancel));
        }else {
            ((ImageView)findViewById(R.id.cancel)).setImageResource(R.drawable.back_red);
            ((TextView)findViewById(R.id.cancel_text)).setText(getContext().getString(R.string.cancel_cl));
        }
    }


    public ChoiceDialog(Context context, String question, boolean isNormal, boolean hasExtraAction) {
        super(context, -1);
        setContentView(R.layout.dialog_choice);
        findViewById(R.id.submit).setOnClickListener(view -> onOkExtraClick(view));
        TextView questionView = findViewById(R.id.question);
        questionView.setText(question);
        findViewById(R.id.submit).requestFocus();
        findViewById(R.id.cancel).setOnClickListener(view -> onCancelExtraClick(view));
        if(isNormal) {
            ((ImageView)findViewById(R.id.cancel)).setImageResource(R.drawable.cancel);
            ((TextView)findViewById(R.id.cancel_text)).setText(getContext().getString(R.string.cancel));
        }else {
            ((ImageView)findViewById(R.id.cancel)).setImageResource(R.drawable.back_red);
            ((TextView)findViewById(R.id.cancel_text)).setText(getContext().getString(R.string.cancel_cl));
        }

        // The third button's container is shown and wired only when requested; otherwise it keeps
        // its layout default.
        if(hasExtraAction){
            findViewById(R.id.choice_extra).setVisibility(View.VISIBLE);
            findViewById(R.id.submit2).setOnClickListener(view -> onThirdClick(view));
        }
    }

    private void onOkClick(View view) {
        // The listener is optional; with none set, a click only closes the dialog.
        if(listener != null) {
            listener.onOk();
        }
        dismiss();
    }

    private void onCancelClick(View view) {
        if(listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * Behaves the same as onOkClick, so both constructors report OK identically.
     */
    private void onOkExtraClick(View view) {
        if(listener != null) {
            listener.onOk();
        }
        dismiss();
    }
    private void onCancelExtraClick(View view) {
        if(listener != null) {
            listener.onCancel();
        }
        dismiss();
    }
    /**
     * The third button reports through onExtra, so listeners must implement it even when the
     * dialog has no extra button.
     */
    private void onThirdClick(View view) {
        if(listener != null) {
            listener.onExtra();
        }
        dismiss();
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    public interface ChoiceListener {
        void onOk();
        void onCancel();
        void onExtra();
    }

}
