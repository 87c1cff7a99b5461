/*
 * Binds FenLeiBean names and cover images into item_fenlei rows. It also records the layout
 * position of whichever row last gained focus.
 */
package com.lanvelor.adapter;

import android.text.TextUtils;
import android.view.View;

import app.playback.ImageLoader;

import com.lanvelor.R;
import com.lanvelor.model.FenLeiBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class FenLeiAdapter extends BaseQuickAdapter<FenLeiBean, BaseViewHolder> {
  /**
   * Layout position of the most recently focused row; it is 0 until any row gains focus.
   */
  private int selectedPosition;
  public FenLeiAdapter() {
    super(R.layout.item_fenlei);
  }

  @Override
  protected void convert(BaseViewHolder helper, FenLeiBean item) {
    // Set again on every bind, so a recycled item view reports the position of the holder it is
    // currently bound to.
    helper.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener()  {  //给单个按钮添加焦点监听器
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          selectedPosition = helper.getLayoutPosition();
        }
      }
    });
    helper.setText(R.id.fenlei_name, item.getName());
    // An empty image value, or one without "http", is treated as a relative path joined to a fixed
    // base address with a 240x240 webp size request; other values are loaded as given.
    if(TextUtils.isEmpty(item.getImage())||!item.getImage().contains("http")) {
      ImageLoader.loadImage(getContext(), helper.getView(R.id.cover), "https://pub.cdn.example/"+item.getImage()+"?imageView2/1/w/240/h/240/q/95!/format/webp");
    } else {
      ImageLoader.loadImage(getContext(), helper.getView(R.id.cover), item.getImage());
    }
  }
}
