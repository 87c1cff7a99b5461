/*
 * Bottom-anchored, full-width dialog for voice input that shows the recognition language, the
 * recognised text and a volume indicator; each show clears the text and reads the language
 * preference again.
 */
package com.lanvelor.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.playback.PrefStore;

import com.lanvelor.R;

import java.util.Locale;

public class VoiceInputDialog extends BaseDialog {

    private ImageView volumeIcon;

    private TextView resultView;
    private TextView languageView;

    public VoiceInputDialog(Context context) {
        super(context, -1);
        setContentView(R.layout.dialog_voice);
        volumeIcon = findViewById(android.R.id.progress);
        resultView = findViewById(R.id.comment);
        languageView = findViewById(R.id.language);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {
        super.show();
        PrefStore preferences = new PrefStore(getContext());
        String lang = preferences.getString("speech_recognition_language", "zh-CN");
        // Dashes become underscores, so "zh-CN" splits into "zh" and "CN" and gives Locale("zh",
        // "CN"). A tag with three or more parts is always shown as Locale("yue", "HK"), and a tag
        // without separators becomes a language-only locale.
        lang = lang.replace("-", "_");
        Locale locale;
        if (lang.contains("_")) {
            String[] langs = lang.split("_");
            if (langs.length > 2) {
                locale = new Locale("yue", "HK");
            } else {
                locale = new Locale(langs[0], langs[1]);
            }
        } else {
            locale = new Locale(lang);
        }
        if (languageView != null) {
            languageView.setText("" + locale.getDisplayName());
        }

        if (resultView != null) {
            resultView.setText("");
        }
    }

    public void setText(String result) {
        resultView.setText(result);
    }

    public void setVolume(int v) {
        // Maps v from 0–100 onto drawable levels 3000–9000 using integer math; for example, v = 50
        // gives 3000 + 300000 / 100 = 6000.
        volumeIcon.getDrawable().setLevel(3000 + (6000 * v / 100));
    }

    public String getText() {
        return resultView.getText().toString().trim();
    }

}
