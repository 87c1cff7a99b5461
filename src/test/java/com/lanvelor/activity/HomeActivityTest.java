/*
 * Checks HomeActivity's page switching. The start page is MenuFragment, each of eight menu entries
 * opens its own fragment in fragment_container, and BACK returns to the menu. After that, the hot
 * page's back button and three bottom tabs are checked. page() idles the main looper so a pending
 * fragment change commits before the container is read. loading() finds any visible ProgressBar,
 * so BACK is sent only after a page has finished loading.
 */
package com.lanvelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.lanvelor.R;
import com.lanvelor.TestServer;

import app.ui.fragment.KtvCategoryFragment;
import app.ui.fragment.MenuFragment;
import app.ui.fragment.NewSongsFragment;
import app.ui.fragment.RankingsFragment;
import app.ui.fragment.SearchFragment;
import app.ui.fragment.SearchFragment2;
import app.ui.fragment.SearchFragment3;
import app.ui.fragment.SearchFragment4;
import app.ui.fragment.SingerFragment;
import app.ui.fragment.SongListFragment;
import app.ui.fragment.SongSearchFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen's menu opens each page; BACK and the pages' back buttons return to it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @BeforeClass
    public static void startServer() {
        TestServer.SERVER.address();
    }

    private static Fragment page(HomeActivity home) {
        // Without idling, the container could still hold the page from before the last click.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static boolean loading(View view) {
        // Only visible views are searched, so a bar inside a hidden parent does not count as
        // loading.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ProgressBar) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void menuEntriesOpenTheirPagesAndBackReturns() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(page(home) instanceof MenuFragment);
        // entries[i] must open pages[i]; the two arrays are paired by index and must keep the same
        // length.
        int[] entries = {R.id.menu_hot, R.id.menu_styles, R.id.menu_latest2, R.id.menu_latest, R.id.menu_movie,
                R.id.menu_selected, R.id.menu_play, R.id.song_setting};
        Class<?>[] pages = {SongSearchFragment.class, SingerFragment.class, NewSongsFragment.class, RankingsFragment.class,
                KtvCategoryFragment.class, SearchFragment4.class, SearchFragment.class, SearchFragment3.class};
        for (int i = 0; i < entries.length; i++) {
            // Each entry is looked up in the current page's view, which is the menu again after
            // every BACK.
            page(home).getView().findViewById(entries[i]).performClick();
            assertEquals(pages[i], page(home).getClass());
            // The page's loading ends before BACK, as a user would see it.
            View view = page(home).getView();
            TestServer.waitFor("page loaded", 15000, () -> !loading(view));
            // Both a down and an up event are sent, as a real key press would deliver them.
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(MenuFragment.class, page(home).getClass());
        }

        page(home).getView().findViewById(R.id.menu_hot).performClick();
        // The hot page's btn_tab leaves the page just as BACK does.
        page(home).getView().findViewById(R.id.btn_tab).performClick();
        assertEquals(MenuFragment.class, page(home).getClass());

        // The tabs belong to the activity, not the page, so they are found on home.
        home.findViewById(R.id.tab_i).performClick();
        assertEquals(SearchFragment2.class, page(home).getClass());
        home.findViewById(R.id.tab_n).performClick();
        assertEquals(SongListFragment.class, page(home).getClass());
        home.findViewById(R.id.tab_h).performClick();
        // tab_h starts AboutActivity instead of swapping the page; started() finds it among the
        // recorded starts.
        assertTrue(TestServer.started(home, AboutActivity.class));
    }
}
