/*
 * Lists LangBean names in item_gexing_kind rows. When a row gains focus, it records that position,
 * sets the row's label to black and passes the language to the listener. On bind, the row at
 * selectedPosition gets themecolor and all others black, so the stored selection is highlighted
 * after a redraw while the focused row itself stays black.
 */
package com.lanvelor.adapter;

import android.view.View;
import android.widget.TextView;

import com.lanvelor.R;
import com.lanvelor.model.LangBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class GeMingKindAdapter extends BaseQuickAdapter<LangBean, BaseViewHolder> {
  /**
   * Starts at 0, so row 0 gets the highlight color on first bind until focus moves elsewhere.
   */
  private int selectedPosition;
  private OnLangSelectedListener listener;
  /**
   * Callback for a focused language; this adapter calls it only with hasFocus set to true.
   */
  public interface OnLangSelectedListener {
    void onItemSelected(boolean hasFocus, int layoutPosition, LangBean lang);
  }
  public GeMingKindAdapter(OnLangSelectedListener listener) {
    super(R.layout.item_gexing_kind);
    this.listener = listener;
  }

  @Override
  protected void convert(BaseViewHolder helper, LangBean item) {
    helper.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener()  {  //给单个按钮添加焦点监听器
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          selectedPosition = helper.getLayoutPosition();
          TextView kindNameView= helper.getView(R.id.kind_label);
          kindNameView.setTextColor(getContext().getColor(R.color.font_color_black));
          // Called without a null check, so the adapter must be constructed with a non-null
          // listener.
          listener.onItemSelected(true, helper.getLayoutPosition(), item);
        }
      }
    });
    helper.setText(R.id.kind_label, item.getName());
    // Compares against the position stored at the last focus gain; only that row is drawn in
    // themecolor.
    if(selectedPosition!=-1&&helper.getLayoutPosition()==selectedPosition) {
      TextView kindNameView= helper.getView(R.id.kind_label);
      kindNameView.setTextColor(getContext().getColor(R.color.themecolor));
    } else {
      TextView kindNameView= helper.getView(R.id.kind_label);
      kindNameView.setTextColor(getContext().getColor(R.color.font_color_black));
    }
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }
}
