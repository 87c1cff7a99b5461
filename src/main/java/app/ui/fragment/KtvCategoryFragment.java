/*
 * Shows a three-column grid of KTV categories fetched from "ktv/api/getCates", and opens a
 * playlist screen for the category the user clicks. onCreateView inflates the layout and wires the
 * user, search and back tabs to HomeActivity. It then builds the grid and its adapter and creates
 * the empty categories list, and only after that starts loadCategories, whose callback uses all of
 * them. When the load succeeds, the first cell gets focus once it is laid out, so the D-pad starts
 * inside the grid.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;

import app.api.ApiCallback;
import app.playback.ApiClient;
import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.FenLeiAdapter;
import com.lanvelor.model.FenLeiBean;
import com.lanvelor.view.TvRecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KtvCategoryFragment extends BaseFragment {

    private TvRecyclerView categoryList;
    private ProgressBar loadingBar;
    private FrameLayout backButton;

    /**
     * Created in onCreateView before the fetch. onSuccess appends to it rather than replacing it,
     * and the same list object is then handed to the adapter.
     */
    private List<FenLeiBean> categories;

    private FenLeiAdapter categoryAdapter;

    /**
     * Appends the fetched categories to the list and hands it to the adapter. The loading bar is
     * shown here and hidden when the request ends.
     */
    private void loadCategories() {
        loadingBar.setVisibility(View.VISIBLE);
        ApiClient.fetchData("ktv/api/getCates", new HashMap<String, String>(), new ApiCallback<List<FenLeiBean>>() {
            @Override
            public void onSuccess(List<FenLeiBean> result) {
                loadingBar.setVisibility(View.GONE);
                categories.addAll(result);
                categoryAdapter.setNewData(categories);
                // Posting waits until the adapter change has been laid out, so row 0 has a view
                // when focus is requested. The focus step runs only when at least one category
                // arrived.
                categoryList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (categories.size()>0){
                            categoryList.getLayoutManager().findViewByPosition(0).requestFocus();
                        }
                    }
                });
            }

            @Override
            public void onError(String msg) {
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public String getTitle() {

        return getString(R.string.main_tab_ktv);
    }

    @Override
    public void showSearchText(String query) {

    }

    @Override
    public void requestListFocus() {
        // Row 0 gets focus only if the list is visible and has items. If it has items but row 0 is
        // not laid out yet, nothing is focused. Otherwise focus falls back to backButton.
        if (categoryList != null && categoryList.getVisibility() == View.VISIBLE && categoryAdapter.getItemCount() > 0) {
            if (categoryList.getLayoutManager().findViewByPosition(0) != null) {
                categoryList.getLayoutManager().findViewByPosition(0).requestFocus();
            }
        } else {
            backButton.requestFocus();
        }
    }

    @Override
    protected void onHidden() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets HomeActivity's static currentType field to 6 while this screen's view is built. The
        // other fragments set their own values the same way.
        HomeActivity.currentType = 6;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fenlei_main_layout, null);
        categoryList = rootView.findViewById(R.id.recyView);
        loadingBar = rootView.findViewById(R.id.pb);
        rootView.findViewById(R.id.tab_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showFragmentNine();
            }
        });
        rootView.findViewById(R.id.tab_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showFragmentEight();
            }
        });
        backButton = rootView.findViewById(R.id.btn_tab);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).navigateBack();
            }
        });
        // Three columns, so positions 0 to 2 form the first row and position 3 starts the second.
        categoryList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        categoryAdapter = new FenLeiAdapter();
        // A click passes the clicked category's playlist id and name to HomeActivity, which opens
        // the playlist screen.
        categoryAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ((HomeActivity) getActivity()).showPlaylistFragment(categoryAdapter.getItem(position).getPlaylistId(), categoryAdapter.getItem(position).getName());
            }
        });
        categoryList.setAdapter(categoryAdapter);
        // Must exist before loadCategories runs, because its success callback calls addAll on this
        // list.
        categories = new ArrayList<>();
        loadCategories();
        return rootView;
    }
}
