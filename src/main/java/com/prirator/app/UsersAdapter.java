/*
 * Builds the rows of a ranked user list, always with the view_top_user_item layout. Each row shows
 * the avatar, country flag, name, formatted score and a 1-based rank. Tapping a row opens that
 * user's profile screen.
 */
package com.prirator.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirator.app.activity.MainActivity;
import com.prirator.app.activity.UserInfoActivity;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.User;

import java.util.List;

public class UsersAdapter extends ArrayAdapter<User> {
    final MainActivity context;
    final List<User> users;
    private final int layoutId;

    public UsersAdapter(MainActivity context, List<User> users){
        super(context, R.layout.view_top_user_item, users);
        this.context = context;
        this.users= users;
        this.layoutId = R.layout.view_top_user_item;
    }


    @Override
    public View getView(int position,View convertView,ViewGroup parent) {
        final User user = users.get(position);
        // Every call inflates a new row without reusing convertView, so the smaller rank text set
        // below cannot leak into other rows.
        View myView = context.getLayoutInflater().inflate(layoutId, null);

        int visualIndex = position + 1;

        ImageView userImage = (ImageView) myView.findViewById(R.id.image_profile);
        // Utilities fills the avatar from the user id and the flag from the country.
        Utilities.fillAvatarBitmap(userImage, user.getId());

        ImageView userFlag = (ImageView) myView.findViewById(R.id.flag);
        Utilities.fillFlagBitmap(userFlag, user.getCountry());

        TextView username = (TextView) myView.findViewById(R.id.username);
        username.setText(user.getName());

        TextView score = (TextView) myView.findViewById(R.id.score);
        score.setText(user.getFormattedScore());

        if (visualIndex >= 100) {
            TextView index = (TextView) myView.findViewById(R.id.index);
            // Rank 100 yields digits 1 and text size 17, 1000 yields 13 and 10000 yields 9, and
            // larger ranks stay at the minimum of 9. Ranks below 100 keep the layout's size.
            int digits = (int) Math.log10(visualIndex) - 1;
            int size = 21 - 4*digits;
            index.setTextSize(Math.max(9, size));
        }

        TextView index = (TextView) myView.findViewById(R.id.index);
        index.setText(visualIndex + ".");

        myView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When click of the user's row, then the public profile of the user is shown.
                Intent startUserActivity = new Intent(context, UserInfoActivity.class);
                // The id travels in the "userId" extra, the same key QuestionsAdapter uses.
                startUserActivity.putExtra("userId", user.getId());
                context.startActivity(startUserActivity);
            }
        });

        return myView;
    }

}
