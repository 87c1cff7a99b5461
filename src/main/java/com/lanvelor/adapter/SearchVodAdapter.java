/*
 * Shows each search string in an item_vod_search row and records the position of the last focused
 * row. Each bind makes search_name visible and hides history, so a recycled row never keeps a
 * previous visibility.
 */
package com.lanvelor.adapter;

import android.view.View;

import com.lanvelor.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class SearchVodAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
  private int selectedPosition;
  public SearchVodAdapter(){
    super(R.layout.item_vod_search);
  }
  @Override
  protected void convert(BaseViewHolder helper, String item) {
    helper.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener()  {  //给单个按钮添加焦点监听器
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          selectedPosition = helper.getLayoutPosition();
        }
      }
    });
    helper.setVisible(R.id.search_name, true);
    // Hidden with GONE, so the history view takes no space in the row.
    helper.setGone(R.id.history, true);
    helper.setText(R.id.search_name, item);
  }
}
