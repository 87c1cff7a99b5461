/*
 * Robolectric tests on a HomeActivity that is built anew for each test. press sends a key down and
 * up and then idles; page reads whatever fragment fills fragment_container; and recognizer reaches
 * the latest ShadowSpeechRecognizer, so each test can fire speech callbacks directly. Logout paths
 * end the process, so those tests install ProcessTrap, which records each exit or exec and throws
 * in its place, and the tests then check what it caught. Static AppConfig values that a test
 * changes are restored in finally blocks.
 */
package com.lanvelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.lanvelor.R;
import com.lanvelor.TestServer;
import com.lanvelor.dialog.QrCodeDialog;
import com.lanvelor.dialog.VoiceInputDialog;

import app.playback.AppConfig;
import app.ui.fragment.MenuFragment;
import app.ui.fragment.SearchFragment2;

import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Voice search, speech language and input-method rows, logout and the Home-key watcher. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAndLogoutTest {

    @BeforeClass
    public static void startServer() {
        // Ensures the shared server is up before any page loads songs or QR images from it.
        TestServer.SERVER.address();
    }

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void openHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @Test
    public void voiceResultOpensTheOnlineSearchWithIt() {
        // The search key opens voice input, and until a language is chosen the recognizer is asked
        // for zh-CN.
        press(KeyEvent.KEYCODE_SEARCH);
        assertEquals("zh-CN", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        VoiceInputDialog dialog = (VoiceInputDialog) ShadowDialog.getLatestDialog();
        recognizer().triggerOnRmsChanged(6.5f);
        // An RMS of 6.5 must come out as level 6000 on the dialog's progress image.
        assertEquals(6000, ((ImageView) dialog.findViewById(android.R.id.progress)).getDrawable().getLevel());
        // Partial results are shown live in the dialog before the final result arrives.
        recognizer().triggerOnPartialResults(said("林小"));
        assertEquals("林小", dialog.getText());

        // The final result closes the dialog and opens the online search page with the recognized
        // text.
        recognizer().triggerOnResults(said("林小雨"));
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("林小雨", searchText(R.id.et_search_input));
        // Lets delayed main-thread work run before polling for songs, which come from TestServer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView songs = page().getView().findViewById(R.id.lv_songs_list);
        TestServer.waitFor("songs of 林小雨", 10000, () -> songs.getCount() > 0);

        // the screen gone, its recognizer is let go
        ShadowSpeechRecognizer recognizer = recognizer();
        controller.pause().stop().destroy();
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void languageTappedOnOnePageIsCheckedOnTheNextAndImeRowsShowTheDefault() {
        // The arguments are package, service class, label and a null settings activity.
        InputMethodInfo pinyin = new InputMethodInfo("com.example.pinyin", "com.example.pinyin.Ime", "拼音", null);
        InputMethodInfo latin = new InputMethodInfo("com.example.latin", "com.example.latin.Ime", "Latin", null);
        InputMethodInfo google = new InputMethodInfo("com.google.android.googlequicksearchbox", "g.Voice", "Voice", null);
        // Three methods are registered, but each page must list only two, pinyin then latin, and
        // latin is set as the default.
        shadowOf(home.getSystemService(InputMethodManager.class)).setInputMethodInfoList(List.of(pinyin, google, latin));
        Settings.Secure.putString(home.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, latin.getId());
        // page opener, language group, input-method rows, their check image, its checked drawable, language to tap
        int[][] pages = {
                {R.id.menu_play, R.id.radioGroupLanguage, R.id.ll_history_container, R.id.iv_gou, R.drawable.radio_checked, R.id.lan4},
                {R.id.song_setting, R.id.group_language, R.id.input_method, R.id.selected, R.drawable.radio_on, R.id.language_btn_k},
                {R.id.menu_selected, R.id.rg_languages, R.id.input_container, R.id.input_select_image, R.drawable.selected, R.id.rb_ja_jp},
                {R.id.tab_i, R.id.rg_language_group, R.id.input_method_container, R.id.iv_check, R.drawable.check_on, R.id.rg_language_5}};
        // Starts as the default, then takes the tag of the language tapped on the previous page,
        // so each page proves the choice carried over.
        String expected = "zh-CN";
        for (int[] p : pages) {
            home.findViewById(p[0]).performClick();
            idle();
            View view = page().getView();
            RadioGroup languages = view.findViewById(p[1]);
            // A language button's tag holds its language code, which is what gets compared.
            assertEquals(expected, view.findViewById(languages.getCheckedRadioButtonId()).getTag());
            ViewGroup rows = view.findViewById(p[2]);
            assertEquals(2, rows.getChildCount());
            assertEquals(latin.getId(), rows.getChildAt(1).getTag());
            // Only the default method's row shows the checked drawable; the other row must show
            // something else.
            assertNotEquals(p[4], drawableOf(rows.getChildAt(0), p[3]));
            assertEquals(p[4], drawableOf(rows.getChildAt(1), p[3]));

            View tapped = view.findViewById(p[5]);
            tapped.performClick();
            expected = (String) tapped.getTag();
            // Back returns to the menu so the next page opener can be clicked.
            press(KeyEvent.KEYCODE_BACK);
        }
        press(KeyEvent.KEYCODE_SEARCH);
        // The language tapped on the last page is what the recognizer is given next.
        assertEquals("zh-TW", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void confirmingTheQrDialogLogsOutAndEndsTheProcess() {
        home.findViewById(R.id.tab_g).performClick();
        QrCodeDialog dialog = (QrCodeDialog) ShadowDialog.getLatestDialog();
        ImageView qr = dialog.findViewById(R.id.qrcode);
        // Waits until the placeholder has been replaced by the QR image loaded from the server.
        TestServer.waitFor("QR image", 10000, () -> drawableOf(qr) != R.drawable.qrcode_default);

        // Installed before confirming, so the logout's exit throws instead of ending the test JVM.
        try (ProcessTrap trap = ProcessTrap.install()) {
            dialog.findViewById(R.id.btn_ok).performClick();
            assertTrue(dialog.isConfirmed());
            // the dismiss listener logs out through VideoApi, kills the process, then exits
            SecurityException exit = assertThrows(SecurityException.class, VoiceAndLogoutTest::idle);
            // The message comes from ProcessTrap.stop, so it shows that exit was called with
            // status 0.
            assertEquals("exit 0", exit.getMessage());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        }
    }

    @Test
    public void backOnTheMenuShowsTheQrDialogWithItsPlaceholderAndCancelKeepsTheApp() {
        String imageUrl = AppConfig.imageUrl;
        // A host the image load is expected to fail on, so the placeholder must stay.
        AppConfig.imageUrl = "http://127.0.0.1:1/qrcode?";
        try (ProcessTrap trap = ProcessTrap.install()) {
            press(KeyEvent.KEYCODE_BACK);
            QrCodeDialog dialog = (QrCodeDialog) ShadowDialog.getLatestDialog();
            ImageView qr = dialog.findViewById(R.id.qrcode);
            // The target reads the Glide request stored on the view, which lets the wait end when
            // loading stops.
            Request request = new DrawableImageViewTarget(qr).getRequest();
            TestServer.waitFor("QR image to fail", 10000, () -> !request.isRunning());
            assertEquals(R.drawable.qrcode_default, drawableOf(qr));

            dialog.findViewById(R.id.btn_cancel).performClick();
            idle();
            assertFalse(dialog.isShowing());
            // Cancelling must not exit, exec, kill the process or finish the activity.
            assertTrue(trap.stopped.isEmpty());
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            assertFalse(home.isFinishing());
        } finally {
            AppConfig.imageUrl = imageUrl;
        }
    }

    @Test
    public void voiceTextGoesToTheSearchPageShowingAndRankingsIgnoreIt() {
        // Each pair holds a page opener and that page's search input.
        int[][] pages = {{R.id.menu_selected, R.id.editTextText2}, {R.id.menu_play, R.id.search},
                {R.id.song_setting, R.id.search_input}, {R.id.tab_i, R.id.et_search_input}};
        for (int[] p : pages) {
            home.findViewById(p[0]).performClick();
            idle();
            Fragment shown = page();
            // The text must go into the page already shown, without replacing it.
            home.searchInCurrentFragment("月光");
            idle();
            assertSame(shown, page());
            assertEquals("月光", searchText(p[1]));
            press(KeyEvent.KEYCODE_BACK);
        }
        // The rankings page has no search field, so the text must be ignored and the page kept.
        home.findViewById(R.id.menu_latest).performClick();
        idle();
        Fragment rankings = page();
        home.searchInCurrentFragment("月光");
        idle();
        assertSame(rankings, page());
    }

    @Test
    public void nothingHeardClosesTheDialogAndTextLeftInItIsSearched() {
        press(KeyEvent.KEYCODE_SEARCH);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        VoiceInputDialog dialog = (VoiceInputDialog) ShadowDialog.getLatestDialog();
        // a partial result without text is nothing heard, said 3 s later
        recognizer().triggerOnPartialResults(new Bundle());
        // The not-heard message appears three seconds after an empty partial result, and the
        // dialog closes one second after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(home.getString(R.string.speech_text_null), dialog.getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());

        press(KeyEvent.KEYCODE_SEARCH);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // No match takes the same path and leaves the menu showing.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertEquals(home.getString(R.string.speech_text_null), dialog.getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        assertTrue(page() instanceof MenuFragment);

        press(KeyEvent.KEYCODE_SEARCH);
        recognizer().triggerOnReadyForSpeech(new Bundle());
        recognizer().triggerOnPartialResults(said("春风"));
        // A timeout with partial text still in the dialog searches that text.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(page() instanceof SearchFragment2);
        assertEquals("春风", searchText(R.id.et_search_input));
    }

    @Test
    public void homeWatcherLogsOutOnHomeKeyAndLockOnly() {
        List<String> loggedOut = new ArrayList<>();
        try (ProcessTrap trap = ProcessTrap.install()) {
            for (String reason : new String[]{"recentapps", "homekey", "assist", "lock"}) {
                // Counting before each broadcast shows which reason caused a logout.
                int before = trap.stopped.size();
                home.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
                idle();
                if (trap.stopped.size() > before) {
                    loggedOut.add(reason);
                }
            }
            // after VideoApi's logout the watcher runs "su root am force-stop <package>"
            assertEquals(List.of("su", "su"), trap.stopped);
        }
        assertEquals(List.of("homekey", "lock"), loggedOut);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int keyCode) {
        // Sends a full press, down then up, and idles so work posted by either event runs.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private Fragment page() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String searchText(int inputId) {
        return ((EditText) page().getView().findViewById(inputId)).getText().toString();
    }

    private static int drawableOf(View row, int imageId) {
        return drawableOf((ImageView) row.findViewById(imageId));
    }

    private static int drawableOf(ImageView image) {
        // Gives the resource id the drawable was inflated from, so it can be compared with
        // R.drawable ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Each voice session creates a new recognizer, so the latest one is the one in use.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle said(String text) {
        Bundle results = new Bundle();
        // A single candidate under RESULTS_RECOGNITION, the way recognizer results arrive.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return results;
    }

    /**
     * Stops System.exit and Runtime.exec while installed and records them: the app's logout ends the
     * process (exit, or "su ... am force-stop"), which must not end the test JVM. Needs Java 17, whose
     * SecurityManager can still be installed at run time.
     */
    @SuppressWarnings("removal")
    private static final class ProcessTrap extends SecurityManager implements AutoCloseable {
        /**
         * Exits are recorded as "exit" plus the status, and execs as the program checkExec
         * receives, which is the command's first word, such as "su".
         */
        final List<String> stopped = new ArrayList<>();

        static ProcessTrap install() {
            ProcessTrap trap = new ProcessTrap();
            try {
                System.setSecurityManager(trap);
            } catch (UnsupportedOperationException e) {
                // When the JVM refuses a SecurityManager, the test is skipped rather than failed.
                Assume.assumeNoException("this JVM does not allow a SecurityManager", e);
            }
            return trap;
        }

        /**
         * Every other permission is allowed, so only exit and exec are blocked while the trap is
         * installed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            stop("exit " + status);
        }

        @Override
        public void checkExec(String cmd) {
            stop(cmd);
        }

        private void stop(String what) {
            stopped.add(what);
            // Throwing here stops the exit or exec before it runs, and the exception surfaces in
            // the caller, as idle() shows in the logout test.
            throw new SecurityException(what);
        }

        @Override
        public void close() {
            // Called by try-with-resources, so the manager is removed even when an assertion
            // fails.
            System.setSecurityManager(null);
        }
    }
}
