/*
 * Shows a menu of eight entries and sends each one to a HomeActivity screen. onCreateView sets the
 * activity's current type to 1 and binds every entry to this fragment as its click listener. It
 * then focuses the entry that matches the cur_index argument and asks the activity to show its
 * bottom menus. onClick turns the clicked view id into one showFragment call.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvelor.R;
import com.lanvelor.activity.HomeActivity;

public class MenuFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The number at the end of each field name matches the showFragment method its entry opens.
     * For example, menuButton4 is the menu_latest2 entry and opens showFragmentFour.
     */
    private FrameLayout menuButton2, menuButton3, menuButton5, menuButton6, menuButton7, menuButton8, menuButton9, menuButton4;

    @Override
    protected void loadData() {

    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void requestListFocus() {
        // Needs onCreateView to have run first, because menuButton2 is bound there.
        menuButton2.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Checks the id against each entry in turn, and an id not listed does nothing. The cast
        // assumes the host activity is a HomeActivity.
        if (v.getId() == R.id.menu_hot) {
            ((HomeActivity) getActivity()).showFragmentTwo();
        } else if (v.getId() == R.id.menu_styles) {
            ((HomeActivity) getActivity()).showFragmentThree();
        } else if (v.getId() == R.id.menu_latest) {
            ((HomeActivity) getActivity()).showFragmentFive();
        } else if (v.getId() == R.id.menu_movie) {
            ((HomeActivity) getActivity()).showFragmentSix();
        } else if (v.getId() == R.id.menu_selected) {
            ((HomeActivity) getActivity()).showFragmentSeven();
        } else if (v.getId() == R.id.menu_play) {
            ((HomeActivity) getActivity()).showFragmentEight();
        } else if (v.getId() == R.id.song_setting) {
            ((HomeActivity) getActivity()).showFragmentNine();
        } else if (v.getId() == R.id.menu_latest2) {
            ((HomeActivity) getActivity()).showFragmentFour();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the type value shared across HomeActivity to 1 for this menu. The song screens set
        // their own values (4, 5, 12) in the same way.
        HomeActivity.currentType = 1;
        // Inflated without a parent; the view is returned below for the fragment to attach.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_menu, null);
        menuButton2 = rootView.findViewById(R.id.menu_hot);
        menuButton2.setOnClickListener(this);

        menuButton3 = rootView.findViewById(R.id.menu_styles);
        menuButton3.setOnClickListener(this);

        menuButton5 = rootView.findViewById(R.id.menu_latest);
        menuButton5.setOnClickListener(this);

        menuButton6 = rootView.findViewById(R.id.menu_movie);
        menuButton6.setOnClickListener(this);

        menuButton7 = rootView.findViewById(R.id.menu_selected);
        menuButton7.setOnClickListener(this);

        menuButton8 = rootView.findViewById(R.id.menu_play);
        menuButton8.setOnClickListener(this);

        menuButton9 = rootView.findViewById(R.id.song_setting);
        menuButton9.setOnClickListener(this);

        menuButton4 = rootView.findViewById(R.id.menu_latest2);
        menuButton4.setOnClickListener(this);

        // Focus the entry that belongs to the screen the menu was opened from
        Bundle bundle = getArguments();
        // A missing cur_index reads as 0, which matches no branch. No entry is focused here for 0,
        // 1 or any other value not listed.
        int curIndex = bundle.getInt("cur_index", 0);
        if (curIndex == 2) {
            menuButton2.requestFocus();
        } else if (curIndex == 3 || curIndex == 12) {
            // Both 3 and 12 focus the menu_styles entry.
            menuButton3.requestFocus();
        } else if (curIndex == 5) {
            menuButton5.requestFocus();
        } else if (curIndex == 6) {
            menuButton6.requestFocus();
        } else if (curIndex == 7) {
            menuButton7.requestFocus();
        } else if (curIndex == 8) {
            menuButton8.requestFocus();
        } else if (curIndex == 9) {
            menuButton9.requestFocus();
        } else if (curIndex == 4) {
            menuButton4.requestFocus();
        }

        ((HomeActivity) getActivity()).showBottomMenus();


        return rootView;
    }
}
