/*
 * Lets a page act on remote keys before the list does, and ask where the focused cell sits.
 * dispatchKeyEvent hands every key to the intercept listener first. The two column checks take the
 * focused child's adapter position and read its column from the layout manager: the span index for
 * a grid, the item index for a horizontal list, and every item for any other manager.
 */
package com.lanvelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.KeyInterceptListener;

/**
 * RecyclerView for the remote control: key events go to its KeyInterceptListener first, and it
 * tells whether the focused cell is in the first or last column, so a page can move focus out of
 * the grid at its edges.
 */
public class TvRecyclerView extends RecyclerView {

    private KeyInterceptListener interceptListener;

    public TvRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptListener(KeyInterceptListener listener) {
        this.interceptListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true from the listener consumes the key, so the list's own focus movement never sees
        // it.
        if (interceptListener != null && interceptListener.onIntercept(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * True when the focused cell has no cell of the grid to its left: it starts a row of a
     * GridLayoutManager, or is the first item of a horizontal list. Every item of a vertical list
     * counts. False when no cell has focus.
     */
    public boolean isAtFirstColumn() {
        int position = getFocusedPosition();
        if (position == NO_POSITION) {
            return false;
        }
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            // Example with 4 spans of size 1: position 8 has span index 0 and is at the first
            // column; position 9 is not.
            return grid.getSpanSizeLookup().getSpanIndex(position, grid.getSpanCount()) == 0;
        }
        if (isHorizontalList(layoutManager)) {
            return position == 0;
        }
        return true;
    }

    /**
     * True when the focused cell has no cell of the grid to its right: it ends a row of a
     * GridLayoutManager or is the last item (the end of a short last row), or is the last item of
     * a horizontal list. Every item of a vertical list counts. False when no cell has focus.
     */
    public boolean isAtLastColumn() {
        int position = getFocusedPosition();
        if (position == NO_POSITION) {
            return false;
        }
        LayoutManager layoutManager = getLayoutManager();
        // With no adapter, lastPosition is 0, so any focused position counts as the last.
        int lastPosition = getAdapter() == null ? 0 : getAdapter().getItemCount() - 1;
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            int spanCount = grid.getSpanCount();
            // Example with 4 spans: a cell at span index 2 with size 2 reaches 4 and ends its row.
            // Among 10 single-span items, position 9 sits at span index 1 but is the last item, so
            // it counts too.
            return position >= lastPosition
                    || lookup.getSpanIndex(position, spanCount) + lookup.getSpanSize(position) >= spanCount;
        }
        if (isHorizontalList(layoutManager)) {
            return position >= lastPosition;
        }
        return true;
    }

    private boolean isHorizontalList(LayoutManager layoutManager) {
        // GridLayoutManager also extends LinearLayoutManager, which is why both callers test for a
        // grid first.
        return layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == HORIZONTAL;
    }

    /**
     * Adapter position of the child that holds focus, or NO_POSITION.
     */
    private int getFocusedPosition() {
        View focused = getFocusedChild();
        if (focused == null) {
            return NO_POSITION;
        }
        // This can still be NO_POSITION while the adapter has updates not yet laid out; the
        // callers treat that as no focus.
        return getChildAdapterPosition(focused);
    }
}
