/*
 * Shows a fixed version label and, when the update area is tapped, asks a server whether a newer
 * build exists. fetchUpdateInfo encrypts a query, sends it to the host at index triedHosts.size(),
 * and moves to the next host after an error or an unreadable reply. It stops once every host has
 * failed. A reply with code 0 is decrypted into a list of AppInfo, and the entry for one fixed
 * package goes to handleUpdate. handleUpdate either starts a download or drops any stale task.
 * triedHosts is shared by all these calls and is cleared whenever a round ends, so the next tap
 * starts again from the first host.
 */
package com.lanvelor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.playback.AppConfig;
import app.playback.DeviceInfo;
import app.playback.DownloadManager;
import app.playback.FileUtil;
import app.playback.ParamUtil;
import app.playback.ToastUtil;
import app.http.HttpClient;
import app.http.callback.ResponseCallback;
import app.http.model.Response;
import app.http.request.impl.HttpRequest;

import com.lanvelor.model.AppInfo;
import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanvelor.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity  extends BaseActivity {

    /**
     * Bound in onCreate; onSuccess stops early while it is still null.
     */
    private TextView versionView;
    /**
     * Holds the hosts that failed in the current round; its size is the index of the next host to
     * try in AppConfig.hosts.
     */
    private final Set<String> triedHosts=new HashSet<>();


    /**
     * Compares the installed version code with the server's. For example, installed 5 and server 6
     * starts the download, while installed 5 and server 5 shows the no-update toast.
     */
    private void handleUpdate(AppInfo appInfo) {

        int versionCode= Integer.parseInt(DeviceInfo.getVersionCode());

        if (versionCode >= appInfo.getVersioncode()) {
            // Drops any task DownloadManager keeps for this package name, so no pending download
            // lingers when no update is needed.
            FileUtil.removeTask(DownloadManager.getInstance().getTask(appInfo.getPkgname()));

            showToast(getResources().getString(R.string.new_no_need_update));

        } else {
            ToastUtil.show(this.getResources().getString( R.string.app_name)+" "+getResources().getString( R.string.new_update));
            DownloadManager.getInstance().startDownload(appInfo);
        }
    }

    /**
     * Inflates the custom toast layout with no parent, since a toast view has none, and shows it
     * centred for the short duration.
     */
    private void showToast(String message){
        View view = LayoutInflater.from(this).inflate(R.layout.my_toast, null);
        TextView tv = view.findViewById(R.id.toast_tv);
        tv.setText(message);
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * Sends one update query to the current host and handles the reply; each failure recurses into
     * this method with the next host.
     */
    private void fetchUpdateInfo() {

        HashMap<String, String> params = new HashMap<>();

        String query=ParamUtil.getInstance().buildQuery(params);

        // With no failures so far this is hosts[0], and after one failure hosts[1]; the retry
        // branches keep the index below hosts.length by clearing the set once all hosts are used.
        String host = AppConfig.hosts[triedHosts.size()];
        String encryptedQuery = null;
        try {
            // If UTF-8 encoding is unsupported, encryptedQuery stays null and String.format writes
            // it as the text null.
            encryptedQuery = URLEncoder.encode(new CryptUtil().ifc_encrypt(query), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Arguments fill AppConfig.urlFormat's placeholders in order; Locale.US keeps the
        // formatting independent of the device locale.
        HttpRequest<String> request = HttpClient.get(String.format(Locale.US, AppConfig.urlFormat,
                host,
                encryptedQuery
                , DeviceInfo.getVersionName(),
                DeviceInfo.getChannel(),
                DeviceInfo.getVersionCode(),
                DeviceInfo.getDeviceId()
        ));
        request.tag(this);
        request.retryCount(2);
        request
                .execute(new ResponseCallback() {

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        triedHosts.add(AppConfig.hosts[triedHosts.size()]);
                        if (triedHosts.size() < AppConfig.hosts.length) {
                            fetchUpdateInfo();
                        }else {
                            triedHosts.clear();
                        }

                    }
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (AboutActivity.this.versionView == null){
                            return;
                        }

                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response.body());
                            int code = jsonObject.getInt("code");
                            // Only code 0 carries an encrypted content payload; any other code
                            // ends the round silently at the clear below.
                            if (code == 0) {
                                String update = new CryptUtil().ifc_decrypt(jsonObject.getString("content"));
                                // An empty decrypted payload ends the round without any message to
                                // the user.
                                if (TextUtils.isEmpty(update)){
                                    triedHosts.clear();
                                    return;
                                }
                                // The anonymous TypeToken subclass keeps the generic List<AppInfo>
                                // type for Gson.
                                List<AppInfo> appInfoList = new Gson().fromJson(update, new TypeToken<List<AppInfo>>() {
                                }.getType());

                                // Only the first entry with the matching package name is handled;
                                // if no entry matches, nothing is shown, while an empty list gets
                                // the no-update toast.
                                if (appInfoList != null && appInfoList.size() > 0){
                                    for (AppInfo appInfo:appInfoList) {
                                        if ("com.miku.klok".equals(appInfo.getPkgname())) {
                                            handleUpdate(appInfo);
                                            break;
                                        }
                                    }

                                }else {
                                    showToast(getResources().getString(R.string.new_no_need_update));
                                }

                            }
                            // Any reply that parsed, whatever its code, ends the round, so the
                            // next tap starts from the first host.
                            triedHosts.clear();
                        } catch (JSONException | JsonParseException e) {
                            e.printStackTrace();
                            triedHosts.add(AppConfig.hosts[triedHosts.size()]);
                            if (triedHosts.size() < AppConfig.hosts.length) {
                                fetchUpdateInfo();
                            }else {
                                triedHosts.clear();
                            }
                        }
                    }

                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        versionView=findViewById(R.id.version);

        // The label is a fixed string, not read from DeviceInfo.
        versionView.setText("20260305V100");

        // Each tap starts a fetch; taps made while a round is still running share the same
        // triedHosts set.
        findViewById(R.id.update_app_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchUpdateInfo();
            }
        });
    }
}
