/*
 * Dialog that displays a QR code image fetched from the configured image URL and records whether
 * the user pressed confirm or cancel before it closed; callers read isConfirmed after dismissal.
 */
package com.lanvelor.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import app.playback.AppConfig;
import app.playback.ImageLoader;

import com.lanvelor.R;

public class QrCodeDialog extends BaseDialog {

    private ImageView qrCodeView;


    /**
     * Stays false unless confirm is pressed, so closing by any other route reads as not confirmed.
     */
    private boolean confirmed;

    public QrCodeDialog(Context context) {
        super(context, -1);
        setContentView(R.layout.dialog_qrcode);
        findViewById(R.id.btn_ok).setOnClickListener(view -> onConfirmClick(view));
        // Focus goes to confirm, in touch mode as well, so that button is selected first.
        findViewById(R.id.btn_ok).requestFocus();
        findViewById(R.id.btn_ok).requestFocusFromTouch();
        findViewById(R.id.btn_cancel).setOnClickListener(view -> onCancelClick(view));
        qrCodeView = findViewById(R.id.qrcode);
        // Assumes imageUrl ends where a query parameter can start. The timestamp makes each URL
        // distinct, so a cached image is not reused.
        String url = AppConfig.imageUrl + "pkg=com.miku.klok" +"&t"+ System.currentTimeMillis();
        // The default QR drawable is passed for both placeholder slots.
        ImageLoader.loadImageWithPlaceholders(getContext(), qrCodeView, url, R.drawable.qrcode_default, R.drawable.qrcode_default);
    }

    private void onConfirmClick(View view) {
        confirmed = true;
        dismiss();
    }

    private void onCancelClick(View view) {
        confirmed = false;
        dismiss();
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
