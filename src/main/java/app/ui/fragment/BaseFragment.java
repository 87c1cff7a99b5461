/*
 * Base for fragments that load data lazily: loadData runs only once both the view exists and the
 * fragment has been marked visible through setUserVisibleHint, and whichever of the two comes last
 * triggers it. Subclasses supply a title and list focus.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.playback.AppLog;

public abstract class BaseFragment extends Fragment {

    protected View rootView;

    protected AppLog logger = AppLog.getInstance();
    /**
     * Set only from the visibility hint and false until the first hint arrives, so a fragment that
     * never gets a hint never loads through loadIfReady.
     */
    protected boolean visibleToUser;

    /**
     * Called again each time the hint turns true while the view exists, so subclasses may load
     * more than once.
     */
    protected void loadData() {
    }
    public abstract String getTitle();

    // 可见且视图已创建时加载数据
    protected void loadIfReady() {
        if (visibleToUser && rootView != null) {
            loadData();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    // 视图创建后，若已可见则加载数据（可见提示可能先于视图到达）
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadIfReady();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // If the hint arrives before onCreateView, rootView is still null and nothing loads here;
        // onViewCreated loads then.
        if (getUserVisibleHint()) {
            visibleToUser = true;
            loadIfReady();


        } else {
            visibleToUser = false;
            onHidden();
        }
    }

    protected void onHidden() {
        // 可选实现：页面隐藏时回调
    }

    public abstract void requestListFocus();

    public void showSearchText(String text) {
    }
}
