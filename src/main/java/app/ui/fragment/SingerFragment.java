/*
 * Lists singers by area, with a horizontal row of areas above a four-column grid of singers.
 * Singers load 60 per page from "ktv/api/keywordSearch". onCreateView builds the views and
 * listeners only while rootView is null, and later calls only move focus back into the grid.
 * initViews wires both adapters and calls loadAreas, which searches the first area; picking
 * another area resets pageNo to 1 and searches again. The page counter and the firstPage flag are
 * shared by area selection, focus-driven paging in the grid and the search callback, which clears
 * the list for page 1 and advances the counter after each success.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.api.ApiCallback;
import app.callback.KeyInterceptListener;
import app.playback.ApiClient;
import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;
import com.lanvelor.adapter.GeXingAdapter;
import com.lanvelor.adapter.GeXingKindAdapter;
import com.lanvelor.model.AreaBean;
import com.lanvelor.model.GeXingModel;
import com.lanvelor.model.SingerBean;
import com.lanvelor.view.TvRecyclerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SingerFragment extends BaseFragment {

    private TvRecyclerView areaList;
    private TvRecyclerView singerList;
    private ProgressBar progressBar;
    private FrameLayout backButton;
    /**
     * True until the first successful search. Only that response hands singers to the adapter
     * through setNewData and focuses the first cell; later responses change the same list and just
     * call notifyDataSetChanged.
     */
    private boolean firstPage = true;

    /**
     * The next page to request. It becomes 1 when an area is chosen and requestedPage + 1 after
     * each success, so after pages 1 and 2 load it is 3.
     */
    private int pageNo = 1;

    private GeXingKindAdapter areaAdapter;

    private GeXingAdapter singerAdapter;

    /**
     * One list shared with singerAdapter after setNewData. The clear and addAll calls in the
     * search callback change what the grid shows once it is notified.
     */
    private List<SingerBean> singers;

    private void initViews() {
        // The override returns false for vertical scrolling, so the area row only scrolls
        // sideways.
        areaList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        areaList.setOnInterceptListener(new KeyInterceptListener() {
            @Override
            public boolean onIntercept(KeyEvent event) {
                // D-pad down jumps to singer cell 0 and consumes the key, but only when that cell
                // is laid out. In every other case, including up and left, the key is left to
                // default handling. Each of these branches rebinds the area rows through
                // notifyDataSetChanged; for left this happens only when the first area is
                // selected.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (singerList.getVisibility() == View.VISIBLE) {
                            if (singerList.getLayoutManager().findViewByPosition(0) != null) {
                                singerList.getLayoutManager().findViewByPosition(0).requestFocus();
                                areaAdapter.notifyDataSetChanged();
                                return true;
                            } else {
                                areaAdapter.notifyDataSetChanged();
                            }

                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        areaAdapter.notifyDataSetChanged();
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (areaAdapter.getSelectedPosition() == 0) {
                            areaAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return false;
            }
        });
        areaAdapter = new GeXingKindAdapter(new GeXingKindAdapter.OnAreaSelectedListener() {
            @Override
            public void onItemSelected(boolean hasFocus, int position, AreaBean item) {
                // Choosing an area restarts paging from page 1 with an empty keyword, and the
                // callback then clears the previous area's singers.
                pageNo = 1;
                searchSingers("", item.getName());
            }
        });

        areaList.setAdapter(areaAdapter);
        singers = new ArrayList<>();
        singerList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        singerAdapter = new GeXingAdapter();
        singerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ((HomeActivity) getActivity()).showSingerFragment(singerAdapter.getData().get(position).getSingerId(), singerAdapter.getData().get(position).getName());
            }
        });
        singerAdapter.setFocusListener(new GeXingAdapter.OnItemFocusListener() {
            @Override
            public void onItemFocused(View view, int position) {
                // load the next page when focus nears the end of the grid
                if (progressBar.getVisibility() != View.VISIBLE) {
                    // Fires when focus reaches one of the last seven cells. With 60 singers
                    // loaded, positions 53 to 59 trigger the next page for the selected area.
                    if (position >= singerAdapter.getItemCount() - 7) {
                        searchSingers("", areaAdapter.getItem(areaAdapter.getSelectedPosition()).getName());
                    }
                }
            }
        });

        singerList.setAdapter(singerAdapter);
        loadAreas();
    }

    private void loadAreas() {
        ApiClient.fetchData("ktv/api/getSingerAreas", new HashMap<String, String>(), new ApiCallback<List<AreaBean>>() {
            @Override
            public void onSuccess(List<AreaBean> result) {
                areaAdapter.setNewData(result);
                pageNo = 1;
                // As soon as the area list is shown, the first area's singers are requested from
                // page 1.
                searchSingers("", result.get(0).getName());
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    private void searchSingers(String keyword, String area) {
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        // The keyword is an empty string at every call site shown, so results are filtered by
        // areaName alone. searchType and keywordType are fixed for this screen.
        params.put("searchType", "1");
        params.put("keywordType", "2");
        params.put("keyword", keyword);
        params.put("areaName", area);
        // Responses go by the page they asked for, not by pageNo, which another area may have reset.
        final int requestedPage = pageNo;
        params.put("pageNo", requestedPage + "");
        params.put("pageSize", "60");
        ApiClient.fetchData("ktv/api/keywordSearch", params, new ApiCallback<GeXingModel>() {
            @Override
            public void onSuccess(GeXingModel model) {
                progressBar.setVisibility(View.GONE);
                // Page 1 replaces the current singers; any later page is appended.
                if (requestedPage == 1) {
                    singers.clear();
                }
                singers.addAll(model.getItems());
                if (requestedPage == 1 && firstPage) {
                    singerAdapter.setNewData(singers);
                    singerList.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so it runs after the grid has laid out the new data.
                            singerList.getLayoutManager().findViewByPosition(0).requestFocus();
                        }
                    });
                }
                singerAdapter.notifyDataSetChanged();
                firstPage = false;
                // Advances from the page this response asked for, so a reply for page 2 sets the
                // next page to 3.
                pageNo = requestedPage + 1;
            }

            @Override
            public void onError(String msg) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public String getTitle() {

        return getString(R.string.main_tab_singer);
    }

    @Override
    public void showSearchText(String query) {

    }

    @Override
    public void requestListFocus() {
        // Focus goes to the first singer cell if it is laid out. Otherwise it goes to the first
        // area when singers exist, and otherwise to backButton.
        if (singerList != null && singerAdapter.getItemCount() > 0 && singerList.getLayoutManager().findViewByPosition(0) != null) {
            singerList.getLayoutManager().findViewByPosition(0).requestFocus();
        }
        else if (areaList != null && areaList.getVisibility() == View.VISIBLE && singerAdapter.getItemCount() > 0) {
            View item = areaList.getLayoutManager().findViewByPosition(0);
            if (item != null) {
                item.requestFocus();
            }
        } else{
            backButton.requestFocus();
        }
    }

    @Override
    protected void onHidden() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        HomeActivity.currentType = 3;
        logger.info("11111111111GeXingFragment  onCreateView");
        // Views and listeners are built only once. On later calls the kept rootView is returned,
        // together with the singers already loaded and the current paging state.
        if (rootView == null) {
            pageNo = 1;
            firstPage = true;
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.gexing_layout, null);
            areaList = rootView.findViewById(R.id.kindList);
            singerList = rootView.findViewById(R.id.recyView);
            progressBar = rootView.findViewById(R.id.pb);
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
            singerList.setOnInterceptListener(new KeyInterceptListener() {
                @Override
                public boolean onIntercept(KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                            // With four columns, selected positions 0 to 3 are the top row. From
                            // there, D-pad up moves focus to the area cell that is currently
                            // selected and consumes the key.
                            if (singerAdapter.getSelectedPosition() < 4) {
                                areaList.getLayoutManager()
                                        .findViewByPosition(areaAdapter.getSelectedPosition()).requestFocus();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            initViews();
        } else {
            if (singers.size() > 0) {
                // getChildAt(0) is the first attached child, which is the topmost visible cell
                // rather than necessarily position 0.
                singerList.getLayoutManager().getChildAt(0).requestFocus();
            }
        }

        return rootView;
    }
}
