/*
 * Single-method hook consulted for each key event, ahead of the view's own handling.
 */
package app.callback;

import android.view.KeyEvent;

/**
 * Sees a TvRecyclerView's key events before the view handles them; returning true consumes the
 * event.
 */
public interface KeyInterceptListener {

    boolean onIntercept(KeyEvent event);
}
