/*
 * Shows SingerBean names and avatars in the smaller item_gexing_small rows. Gaining focus records
 * the position, starts the lighting animation and changes the avatar layer background. Losing
 * focus restores that background, and FocusHelper sees every change. Unlike GeXingAdapter, it has
 * no focus listener and no stable ids.
 */
package com.lanvelor.adapter;

import android.text.TextUtils;
import android.view.View;

import app.core.playback.FocusHelper;
import app.playback.ImageLoader;

import com.lanvelor.R;
import com.lanvelor.model.SingerBean;
import com.lanvelor.view.LightingAnimationView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class GeXingAdapter2 extends BaseQuickAdapter<SingerBean, BaseViewHolder> {
  private int selectedPosition;
  /**
   * Fifteen placeholders, with one picked at random per bind; the index from Math.random() * 15 is
   * always 0 to 14.
   */
  private int[] placeholderIds = {R.drawable.a1, R.drawable.a2, R.drawable.a3, R.drawable.a4,
      R.drawable.a5, R.drawable.a6, R.drawable.a7, R.drawable.a8, R.drawable.a9, R.drawable.a10, R.drawable.a11, R.drawable.a12
      , R.drawable.a13, R.drawable.a14, R.drawable.a15};
  public GeXingAdapter2() {
    super(R.layout.item_gexing_small);
  }

  @Override
  protected void convert(BaseViewHolder helper, SingerBean item) {
    // Rebound on every convert, so the position and views used belong to the holder's current
    // binding.
    helper.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener()  {  //给单个按钮添加焦点监听器
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          selectedPosition = helper.getLayoutPosition();
          LightingAnimationView playAnimationView = helper.getView(R.id.play_animation_view);
          playAnimationView.startLighting();
          View avatarLayerView = helper.getView(R.id.avatar_layer);
          avatarLayerView.setBackgroundResource(R.drawable.shape_yuan_2);
        }
        else {
          View avatarLayerView = helper.getView(R.id.avatar_layer);
          avatarLayerView.setBackgroundResource(R.color.avatar_layer_bg);
        }
        FocusHelper.onFocusChange(v, hasFocus);
      }
    });
    helper.setText(R.id.name, item.getName());
    if(TextUtils.isEmpty(item.getImage())||!item.getImage().contains("http")) {
      // An empty image value, or one without "http", is treated as a relative path with a 100x100
      // webp size request; other values are loaded unchanged.
      ImageLoader.loadImageWithPlaceholder(getContext(), helper.getView(R.id.avatar), "https://pub.cdn.example/"+item.getImage()+"?imageView2/1/w/100/h/100/q/95!/format/webp", placeholderIds[(int)(Math.random()*placeholderIds.length)]);
    } else {
      ImageLoader.loadImageWithPlaceholder(getContext(), helper.getView(R.id.avatar), item.getImage(), placeholderIds[(int)(Math.random()*placeholderIds.length)]);
    }
  }

  /**
   * Position of the last focused row, or 0 if no row has gained focus yet.
   */
  public int getSelectedPosition() {
    return selectedPosition;
  }
}
