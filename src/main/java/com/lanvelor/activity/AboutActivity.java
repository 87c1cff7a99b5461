package com.lanvelor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.playback.ApiConfig;
import app.playback.AppMeta;
import app.playback.DownloadManager;
import app.playback.FileUtil;
import app.playback.ParamSigner;
import app.playback.ToastUtil;

import com.lanvelor.model.AppInfo;
import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miku.klok.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity  extends AppCompatActivity {

    private TextView versionView;
    private final Set<String> triedHosts=new HashSet<>();


    private void handleUpdate(AppInfo appInfo) {

        int versionCode= Integer.parseInt(AppMeta.getVersionCode());

        if (versionCode >= appInfo.getVersioncode()) {
            FileUtil.removeTask(DownloadManager.getInstance().getTask(appInfo.getPkgname()));

            showToast(getResources().getString(R.string.new_no_need_update));

        } else {
            ToastUtil.show(this.getResources().getString( R.string.app_name)+" "+getResources().getString( R.string.new_update));
            DownloadManager.getInstance().startDownload(appInfo);
        }
    }

    private void showToast(String message){
        View view = LayoutInflater.from(this).inflate(R.layout.my_toast, null);
        TextView tv = (TextView) view.findViewById(R.id.toast_tv);
        tv.setText(message);
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    private void fetchUpdateInfo() {

        HashMap<String, String> param = new HashMap<>();

        String sign=ParamSigner.getInstance().sign(param);

        String host = ApiConfig.hosts[triedHosts.size()];
        String encryptedSign = null;
        try {
            encryptedSign = URLEncoder.encode(new CryptUtil().ifc_encrypt(sign), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        b.d.a.k.c.d request = b.d.a.a_2.m(String.format(Locale.US, ApiConfig.urlFormat,
                host,
                encryptedSign
                , AppMeta.getVersionName(),
                AppMeta.getChannel(),
                AppMeta.getVersionCode(),
                AppMeta.getDeviceId()
        ));
        request.u(this);
        b.d.a.k.b_2 getRequest = (b.d.a.k.b_2) request;
        getRequest.t(2);
        getRequest
                .e(new b.d.a.d.c() {

                    @Override
                    public void b(b.d.a.j.d<String> response) {
                        super.b(response);
                        triedHosts.add(ApiConfig.hosts[triedHosts.size()]);
                        if (triedHosts.size() < ApiConfig.hosts.length) {
                            fetchUpdateInfo();
                        }else {
                            triedHosts.clear();
                        }

                    }
                    @Override
                    public void c(b.d.a.j.d<String> response) {
                        if (AboutActivity.this.versionView == null){
                            return;
                        }

                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response.a());
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                String update = new CryptUtil().ifc_decrypt(jsonObject.getString("content"));
                                if (TextUtils.isEmpty(update)){
                                    triedHosts.clear();
                                    return;
                                }
                                List<AppInfo> appInfoList = new Gson().fromJson(update, new TypeToken<List<AppInfo>>() {
                                }.getType());

                                if (appInfoList != null && appInfoList.size() > 0){
                                    for (AppInfo appInfo:appInfoList) {
                                        if (appInfo.getPkgname().equals("com.miku.klok")) {
                                            handleUpdate(appInfo);
                                            break;
                                        }
                                    }

                                }else {
                                    showToast(getResources().getString(R.string.new_no_need_update));
                                }

                            }
                            triedHosts.clear();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            triedHosts.add(ApiConfig.hosts[triedHosts.size()]);
                            if (triedHosts.size() < ApiConfig.hosts.length) {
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

        versionView.setText("20260305V100");

        findViewById(R.id.update_app_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchUpdateInfo();
            }
        });
    }
}
