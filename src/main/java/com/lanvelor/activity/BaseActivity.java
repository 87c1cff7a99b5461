/*
 * Base screen with three shared features: voice search through the system SpeechRecognizer,
 * started by the search key; an update dialog driven by DownloadInfo events posted on EventBus;
 * and installation of the downloaded APK. The recognition listener and a Handler share voiceDialog
 * and two delayed messages. Message 3000 commits the dialog's text as a search and closes the
 * dialog. Message 4000 shows a "nothing heard" text and then schedules 3000. onCreate registers
 * with EventBus and the home-key receiver and creates the recognizer, and onDestroy undoes each of
 * these. The resumed flag keeps the download dialog from opening while the screen is in the
 * background.
 */
package com.lanvelor.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.playback.AppConfig;
import app.playback.AppLog;
import app.playback.DownloadManager;
import app.playback.FileUtil;
import app.playback.PrefStore;

import com.lanvelor.dialog.UpdateDialog;
import com.lanvelor.dialog.VoiceInputDialog;
import com.lanvelor.model.AppInfo;
import com.lanvelor.model.DownloadInfo;
import com.lanvelor.service.HomeWatcherReceiver;
import com.lanvelor.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity {
    /**
     * 请求权限
     */
    public static final int REQUEST_RECORD_AUDIO = 10000;

    /**
     * Set to this in onCreate; used as the dialog context and, by exact class name, to decide
     * whether a search goes to HomeActivity.
     */
    protected AppCompatActivity hostActivity;

    /**
     * Created lazily by the first download event with status 1, 2 or 3; dismissed on status 0 or 1
     * and in onDestroy.
     */
    protected UpdateDialog downloadDialog;
    /**
     * Set once in initSpeechRecognizer when an enabled input method belongs to one specific
     * package; dispatchKeyEvent uses it to choose the language tag form.
     */
    private boolean googleSearchInstalled;
    /**
     * True between onResume and onPause; the download dialog is only shown, and progress only set,
     * while it is true.
     */
    private boolean resumed;
    /**
     * 日志打印
     */
    public AppLog logger = AppLog.getInstance();
    /**
     * Created together with speechRecognizer, so every listener callback that uses it runs after
     * it exists.
     */
    private Handler handler;

    private SpeechRecognizer speechRecognizer;
    private VoiceInputDialog voiceDialog;
    private HomeWatcherReceiver homeWatcher = null;

    /**
     * Set only after a finished download passes its checks; read again when the user returns from
     * the unknown-sources settings page.
     */
    private String apkPath;

    /**
     * Drives voiceDialog from recognizer events and arms the 3000 and 4000 handler timers that
     * close it.
     */
    private RecognitionListener recognitionListener = new RecognitionListener() {

        @Override
        public void onBeginningOfSpeech() {
            logger.info("Listening...");
            if (voiceDialog == null) {
                voiceDialog = new VoiceInputDialog(hostActivity);
            }
            if (!voiceDialog.isShowing()) {
                voiceDialog.show();
            }
            voiceDialog.setText(BaseActivity.this.getString(R.string.start_speech));
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onError(int error) {
            logger.info("onerror" + error);
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    logger.info("onerror音频发生错误");
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    logger.info("onerror连接出错");
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    logger.info("onerror请赋予APP权限,另请（Android6.0以上）确认动态申请权限");
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    logger.info("onerror网络错误或者没有权限");
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    logger.info("onerror网络链接超时");
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    logger.info("onerror没有匹配到合适的结果");
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    logger.info("onerror已经启动,请稍后");
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    logger.info("onerror服务器出错");
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    logger.info("onerror什么也没有听到");
                    break;
            }

            handler.removeCallbacksAndMessages(null);
            if (error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY){
                if (speechRecognizer != null) {
                    speechRecognizer.cancel();
                }
                if (voiceDialog != null) {
                    String text = voiceDialog.getText();
                    if (TextUtils.isEmpty(text) || text.equals(BaseActivity.this.getString(R.string.start_speech))) {
                        handler.sendEmptyMessage(4000);
                    } else {
                        // The exact name comparison means a subclass of HomeActivity would not
                        // receive the search.
                        if (hostActivity.getClass().getName().equals(HomeActivity.class.getName())) {
                            ((HomeActivity) hostActivity).searchInCurrentFragment(text);
                        }
                        voiceDialog.dismiss();
                    }
                }
            }


        }

        @Override
        public void onEndOfSpeech() {
            // Stopping lets the recognizer deliver final results; the cleared timers can no longer
            // close the dialog before onResults arrives.
            if (speechRecognizer != null) {
                handler.removeCallbacksAndMessages(null);
                speechRecognizer.stopListening();
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            logger.info("onEvent" + eventType);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (partialResults == null) {
                return;
            }
            // An empty or missing result list counts as empty text.
            List<String> said = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String text = said == null || said.isEmpty() ? null : said.get(0);
            String className = BaseActivity.this.hostActivity.getClass().getName();
            logger.info("onPartialResults className=" + className + ", text=" + text);
            if (voiceDialog != null) {
                if (!TextUtils.isEmpty(text)) {
                    voiceDialog.setText(text);
                    handler.removeMessages(3000);
                    handler.sendEmptyMessageDelayed(3000, 3000L);
                } else {
                    handler.removeMessages(4000);
                    handler.sendEmptyMessageDelayed(4000, 3000L);
                }
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            logger.info("onReadyForSpeech...");
            if (voiceDialog == null) {
                voiceDialog = new VoiceInputDialog(hostActivity);
                voiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (speechRecognizer != null) {
                            speechRecognizer.cancel();
                        }
                    }
                });
            }
            voiceDialog.show();
            voiceDialog.setText(BaseActivity.this.getString(R.string.start_speech));
        }

        @Override
        public void onResults(Bundle results) {
            if (results == null) {
                handler.sendEmptyMessage(4000);
                return;
            }
            //请求成功
            List<String> said = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String text = said == null || said.isEmpty() ? null : said.get(0);

            String className = BaseActivity.this.hostActivity.getClass().getName();

            logger.info("className=" + className + ", text=" + text);
            handler.removeCallbacksAndMessages(null);
            if (voiceDialog != null) {
                if (TextUtils.isEmpty(text)) {
                    text = voiceDialog.getText();
                }
                voiceDialog.dismiss();
            }

            if (className.equals(HomeActivity.class.getName())) {
                ((HomeActivity) hostActivity).searchInCurrentFragment(text);
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {

            int maxRms=13;
            if (voiceDialog != null){
                int volume;

                if(rmsdB > 0) {
                    //scale the level to 0-100, taking 13 as the maximum
                    volume = (int) (rmsdB / maxRms * 100);
                    if (volume > 100) {
                        volume = 100;
                    }

                    voiceDialog.setVolume(volume);
                }else {
                    voiceDialog.setVolume(0);
                }
            }
        }
    };

    /**
     * Asks only on API 23 and above and only when audio is not yet granted; the answer arrives
     * later in onRequestPermissionsResult, and the recognizer is created whether or not it is
     * granted.
     */
    private void requestRecordAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            }
        }

    }

    /**
     * Does nothing when no path is stored. On API 26 and above without install permission, it
     * opens the unknown-sources settings page for a fixed package URI. The return from that page
     * (code 257) calls this method again, which re-reads the permission and reopens the page if it
     * is still denied.
     */
    private void installApkIfAllowed(){
        logger.info("checkVersionO path=" + apkPath);
        if (!TextUtils.isEmpty(apkPath)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                logger.info("hasInstallPermission=" + hasInstallPermission);
                if (hasInstallPermission) {
                    installApk(apkPath);
                } else {
                    //请求安装未知应用来源的权限
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.miku.klok"));
                    intent.putExtra("install_apk_path", apkPath);
                    startActivityForResult(intent, 257);
                }
            } else {
                installApk(apkPath);
            }

        }
    }

    private void installApk(String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }

        File apkFile = new File(apkPath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        //版本在7.0以上是不能直接通过uri访问的
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致,参数3 共享的文件
            uri = FileProvider.getUriForFile(
                    this,
                    "com.miku.klok.fileProvider",
                    apkFile);

            logger.info("uriPath =" + uri.getPath());
        } else {
            uri = Uri.fromFile(apkFile);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }


        // The APK MIME type routes the intent to the system package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);


    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs are closed, such as on the home
     * key; onDestroy unregisters this receiver, so it must be registered exactly once per
     * onCreate.
     */
    private void registerHomeWatcher(Context context) {
        //注册Home键事件监听
        homeWatcher = new HomeWatcherReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(homeWatcher, filter);
    }

    /**
     * The null check makes this run once per instance; it needs hostActivity already set, because
     * it calls hostActivity.getSystemService.
     */
    private void initSpeechRecognizer() {
        if (speechRecognizer == null) {
            requestRecordAudioPermission();

            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(recognitionListener);

            // The no-argument Handler binds to the looper of the calling thread, here the main
            // thread from onCreate.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Commits the text only if it is neither the start prompt nor the "nothing
                    // heard" text; the dialog is dismissed either way.
                    if (3000 == msg.what) {

                        if (voiceDialog != null && voiceDialog.isShowing()) {
                            String text = voiceDialog.getText();
                            if (!TextUtils.isEmpty(text) && !text.equals(BaseActivity.this.getString(R.string.start_speech)) && !text.equals(BaseActivity.this.getString(R.string.speech_text_null))) {
                                if (hostActivity.getClass().getName().equals(HomeActivity.class.getName())) {
                                    ((HomeActivity) hostActivity).searchInCurrentFragment(text);
                                }

                                voiceDialog.dismiss();
                            }
                            voiceDialog.dismiss();

                        }


                    } else if (4000 == msg.what) {
                        // Replaces an empty or prompt-only text with the "nothing heard" text,
                        // then closes the dialog one second later through message 3000.
                        if (voiceDialog != null && (TextUtils.isEmpty(voiceDialog.getText()) || (voiceDialog.getText()).equals(BaseActivity.this.getString(R.string.start_speech)))) {
                            voiceDialog.setText(BaseActivity.this.getResources().getString(R.string.speech_text_null));
                        }
                        handler.sendEmptyMessageDelayed(3000, 1000L);
                    }
                }
            };

            // Scans the enabled input methods only for the package check; no method is selected or
            // changed.
            InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(INPUT_METHOD_SERVICE);
            List<InputMethodInfo> inputMethodList = imm.getEnabledInputMethodList();
            for (InputMethodInfo method : inputMethodList) {
                final String packageName = method.getPackageName();
                if (packageName.equals("com.google.android.googlequicksearchbox")) {
                    googleSearchInstalled = true;
                    break;
                }
            }
        }
    }

    /***
     * 分发KeyEvent
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Search key down starts listening unless the dialog is already showing. The stored
        // language defaults to zh-CN, and "zh" becomes zh-CN. With the flag set, zh-CN becomes
        // zh_CN; without it, zh_CN becomes zh-CN. For example, a stored "zh" with the flag set
        // ends as zh_CN; other values pass unchanged.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((voiceDialog == null || !voiceDialog.isShowing())) {
                PrefStore prefStore = new PrefStore(hostActivity);
                String language = prefStore.getString("speech_recognition_language", "zh-CN");

                if (language.equals("zh")) {
                    language = "zh-CN";
                }


                if (googleSearchInstalled) {
                    if (language.equals("zh-CN")) {
                        language = "zh_CN";
                    }
                } else {
                    if (language.equals("zh_CN")) {
                        language = "zh-CN";
                    }
                }
                logger.error("dispatchKeyEvent language=" + language);
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

                // speechRecognizer is non-null here because onCreate always runs
                // initSpeechRecognizer.
                speechRecognizer.startListening(intent);
                return true;
            }
        }
        // Search key up is consumed too, so the key never reaches default handling; a key down
        // while the dialog is showing falls through to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
            return true;
        }


        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        logger.info("requestCode ="+requestCode);

        // 257 is the request code used by installApkIfAllowed; resultCode is ignored because the
        // permission is checked again.
        if(requestCode==257){
            installApkIfAllowed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // EventBus and the receiver are registered before super.onCreate, and hostActivity is set
        // before initSpeechRecognizer needs it.
        EventBus.getDefault().register(this);
        registerHomeWatcher(this);
        hostActivity = this;
        super.onCreate(savedInstanceState);

        initSpeechRecognizer();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: closes the dialog, unregisters the receiver registered there, releases
        // the recognizer and leaves EventBus.
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }

        unregisterReceiver(homeWatcher);

        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }

        EventBus.getDefault().unregister(this);

        super.onDestroy();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadInfo downloadInfo) {
        logger.info("onEvent...downloadInfo DownloadStatus=" + downloadInfo.getDownloadStatus() + ", progress=" + downloadInfo.getProgress());
        logger.info("onEvent...downloadInfo pkgname=" + downloadInfo.getPkgName());
        // 下载进度更新

        if (downloadInfo.getDownloadStatus() == 0) {
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }

        } else if (downloadInfo.getDownloadStatus() == 1) {
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }

            if (TextUtils.isEmpty(downloadInfo.getFilePath())) {
                logger.info("onEvent...downloadInfo downloadInfo.getFilePath() isEmpty!");

                return;
            }
            File newFile = new File(downloadInfo.getFilePath());

            // A missing or empty file stops handling; the dialog has already been dismissed above.
            if (!newFile.exists() || newFile.length() == 0) {
                logger.info("onEvent...downloadInfo file.length() == 0!");

                return;
            }

            String md5 = downloadInfo.getMd5();
            if (!TextUtils.isEmpty(md5)) {
                String newMd5 = FileUtil.getMd5(newFile);
                logger.info("md5=" + md5 + ", newMd5=" + newMd5);
                // A mismatch removes the task and posts an empty AppInfo for subscribers; if the
                // computed digest is empty, the file is accepted without comparison.
                if (!TextUtils.isEmpty(newMd5) && !newMd5.equalsIgnoreCase(md5)) {
                    FileUtil.removeTask(DownloadManager.getInstance().getTask(downloadInfo.getPkgName()));

                    EventBus.getDefault().post(new AppInfo());
                    return;
                }

            }
            apkPath = downloadInfo.getFilePath();

            if (downloadDialog == null) {
                downloadDialog = new UpdateDialog(this, 101);
            }

            if (!downloadDialog.isShowing()&&resumed) {
                downloadDialog.showUpdate(downloadInfo);
            }

            // Runs even when the dialog was not shown because the screen is paused.
            downloadDialog.onDownloadFinished();
        } else if (downloadInfo.getDownloadStatus() == 2) {
            if (downloadDialog == null) {
                downloadDialog = new UpdateDialog(this, 101);
            }
            if (!downloadDialog.isShowing()&&resumed) {
                downloadDialog.showUpdate(downloadInfo);
            }

            if (downloadDialog != null&&resumed) {
                downloadDialog.setProgress((int) (downloadInfo.getProgress() * 100) + "%");
            }
        } else if (downloadInfo.getDownloadStatus() == 3) {
            if (downloadDialog == null) {
                downloadDialog = new UpdateDialog(this, 101);
            }

            if (!downloadDialog.isShowing()&&resumed) {
                downloadDialog.showUpdate(downloadInfo);
            }

        }

    }

    @Override
    protected void onPause() {
        // Clearing resumed stops later download events from opening the dialog while the screen is
        // in the background.
        MobclickAgent.onPause(this);
        super.onPause();
        resumed=false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After any answer to the audio request with non-empty results, granted or not, asks for
        // the storage permissions if writing external storage is not granted; request code 1 is
        // not handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, AppConfig.storagePermissions, 1);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
        resumed=true;

    }

    @Override
    protected void onStop() {
        // Cancels any session so the microphone does not keep listening after the screen stops;
        // the recognizer is kept for reuse until onDestroy.
        if (speechRecognizer != null)
            speechRecognizer.cancel();

        super.onStop();
    }
}
