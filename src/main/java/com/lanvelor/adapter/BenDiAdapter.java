/*
 * Fills each item_local_video row's kind_name text with the SongBean's name, through
 * BaseQuickAdapter's binding.
 */
package com.lanvelor.adapter;

import com.lanvelor.R;
import com.lanvelor.model.SongBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class BenDiAdapter extends BaseQuickAdapter<SongBean, BaseViewHolder> {

  public BenDiAdapter() {
    super(R.layout.item_local_video);
  }

  @Override
  protected void convert(BaseViewHolder helper, SongBean item) {
    helper.setText(R.id.kind_name, item.getName());
  }
}
