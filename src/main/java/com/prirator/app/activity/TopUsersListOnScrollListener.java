/*
 * Pages a TopUsersActivity list: when the user scrolls within three rows of its end, it asks the
 * activity for the next page without the progress layout, until the list holds the server's total.
 */
package com.prirator.app.activity;

import android.widget.AbsListView;
import android.widget.ListView;

import com.prirator.app.LoadingArrayList;
import com.prirator.app.UsersAdapter;
import com.prirator.app.model.User;

class TopUsersListOnScrollListener implements AbsListView.OnScrollListener {
    private static final int ItemThreshold = 3;
    LoadingArrayList<User> usersList;
    boolean isGlobal;
    ListView listView;
    TopUsersActivity context;

    TopUsersListOnScrollListener(LoadingArrayList<User> usersList, boolean isGlobal, ListView listView, TopUsersActivity context) {
        this.usersList = usersList;
        this.isGlobal = isGlobal;
        this.listView = listView;
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with 40 rows, first visible 33 and 5 visible, 40 <= 41, so it loads if the
        // server has more than 40; repeats are dropped by getUsers' loading flag.
        if (totalItemCount <= firstVisibleItem + visibleItemCount + ItemThreshold && totalItemCount < usersList.getCountOnServer()) {
            context.getUsers((UsersAdapter) listView.getAdapter(),
                    usersList, isGlobal, TopUsersActivity.GetUserCount, false);
        }
    }
}
