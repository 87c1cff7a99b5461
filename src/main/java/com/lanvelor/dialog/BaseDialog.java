/*
 * Common base for the app's dialogs; the two-argument constructor supplies R.style.DialogStyle as
 * the theme for Dialog.
 */
package com.lanvelor.dialog;

import android.app.Dialog;
import android.content.Context;

import com.lanvelor.R;

public class BaseDialog extends Dialog {

    protected BaseDialog(Context context, int layoutId) {
        this(context, R.style.DialogStyle, layoutId);
    }

    protected BaseDialog(Context context, int themeId, int layoutId) {
        super(context, themeId);
    }

}
