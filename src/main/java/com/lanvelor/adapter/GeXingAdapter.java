/*
 * Shows SingerBean names and avatars in item_gexing rows, with focus effects. When a row gains
 * focus, it records the position, starts the lighting animation, changes the avatar layer
 * background and informs the optional focus listener. Losing focus restores the background, and
 * FocusHelper receives every focus change either way. Stable ids are enabled, with the position
 * serving as the id.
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

public class GeXingAdapter extends BaseQuickAdapter<SingerBean, BaseViewHolder> {
  /**
   * Fifteen placeholder drawables; convert picks one at random on each bind, so a row can show a
   * different placeholder each time it is rebound.
   */
  private int selectedPosition;private int[] placeholderIds = {R.drawable.a1, R.drawable.a2, R.drawable.a3, R.drawable.a4,
      R.drawable.a5, R.drawable.a6, R.drawable.a7, R.drawable.a8, R.drawable.a9, R.drawable.a10, R.drawable.a11, R.drawable.a12
      , R.drawable.a13, R.drawable.a14, R.drawable.a15};
  /**
   * Optional; it is checked for null before use, so leaving it unset only skips the notification.
   */
  OnItemFocusListener focusListener;
  public GeXingAdapter() {
    super(R.layout.item_gexing);
    // Together with getItemId, ids follow the adapter position, not the singer at that position.
    setHasStableIds(true);
  }

  @Override
  protected void convert(BaseViewHolder helper, SingerBean item) {
    helper.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener()  {  //给单个按钮添加焦点监听器
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          selectedPosition = helper.getLayoutPosition();
          LightingAnimationView playAnimationView = helper.getView(R.id.play_animation_view);
          playAnimationView.startLighting();
          View avatarLayerView = helper.getView(R.id.avatar_layer);
          avatarLayerView.setBackgroundResource(R.drawable.shape_yuan_2);
          if(focusListener != null) {
            // Receives the position just stored in selectedPosition.
            focusListener.onItemFocused(v, selectedPosition);
          }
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
      // Math.random() is in [0, 1), so multiplying by 15 and casting gives 0 to 14; for example,
      // 0.999 * 15 = 14.985 becomes 14, which stays in range. Relative paths get a 100x100 webp
      // size request on a fixed base address.
      ImageLoader.loadImageWithPlaceholder(getContext(), helper.getView(R.id.avatar), "https://pub.cdn.example/"+item.getImage()+"?imageView2/1/w/100/h/100/q/95!/format/webp", placeholderIds[(int)(Math.random()*placeholderIds.length)]);
    } else {
      ImageLoader.loadImageWithPlaceholder(getContext(), helper.getView(R.id.avatar), item.getImage(), placeholderIds[(int)(Math.random()*placeholderIds.length)]);
    }
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  public void setFocusListener(OnItemFocusListener focusListener) {
    this.focusListener = focusListener;
  }

  /**
   * Returns the position itself, so ids are unique only while positions are.
   */
  @Override
  public long getItemId(int position) {
    return position;
  }

  public interface OnItemFocusListener {
    public void onItemFocused(View v, int position);
  }
}
