/*
 * Base for BaseAdapter lists that keeps the Context and an inflater built from it; the list
 * argument is not stored here, so subclasses keep their own.
 */
package com.lanvelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ContextListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected LayoutInflater inflater;

	public ContextListAdapter(Context c, List<T> list) {
		context = c;
		inflater = LayoutInflater.from(context);
	}

}
