/*
 * Shows one cover image per PaihangBean in item_top rows, with no text. It also tracks the layout
 * position of the last focused row.
 */
package com.lanvelor.adapter;

import android.text.TextUtils;
import android.view.View;

import app.playback.ImageLoader;

import com.lanvelor.R;
import com.lanvelor.model.PaihangBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class PaihangKindAdapter extends BaseQuickAdapter<PaihangBean, BaseViewHolder> {
  /**
   * Position of the most recently focused row; 0 before any row gains focus.
   */
  private int selectedPosition;
  public PaihangKindAdapter() {
    super(R.layout.item_top);
  }

  @Override
  protected void convert(BaseViewHolder helper, PaihangBean item) {
    // Set on each bind, so a recycled view reports its current holder's position.
    helper.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener()  {  //给单个按钮添加焦点监听器
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          selectedPosition = helper.getLayoutPosition();
        }
      }
    });
    // Values that are empty or lack "http" are treated as relative paths with a 240x240 webp size
    // request; full addresses load as given.
    if(TextUtils.isEmpty(item.getImage())||!item.getImage().contains("http")) {
      ImageLoader.loadImage(getContext(), helper.getView(R.id.top_cover), "https://pub.cdn.example/"+item.getImage()+"?imageView2/1/w/240/h/240/q/95!/format/webp");
    } else {
      ImageLoader.loadImage(getContext(), helper.getView(R.id.top_cover), item.getImage());
    }
  }
}
