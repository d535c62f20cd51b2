/*
 * Supplies the rows of the side menu. Each row shows a title from the fragments_array string
 * resource and the icon at the same position in a fixed list of seven drawables. The items are
 * built once in the constructor and served from the adapter's own list.
 */
package com.prirator.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirator.app.activity.MainActivity;
import com.prirator.app.prirator.R;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuAdapter extends ArrayAdapter<LeftMenuAdapter.LeftMenuItem> {
    MainActivity context;
    int layoutId;
    List<LeftMenuItem> items;

    public LeftMenuAdapter(MainActivity context, int layoutId) {
        super(context, layoutId);
        this.context = context;
        this.layoutId = layoutId;
        // createItems uses getContext(), which works only after super(context, layoutId) has run.
        this.items = createItems();
    }

    @Override
    public int getCount() {
        // The superclass was given no list, so the count must come from items.
        return items.size();
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent) {
        // Each call inflates a new row and ignores convertView.
        View myView = context.getLayoutInflater().inflate(layoutId, null);
        LeftMenuItem item = items.get(position);
        TextView txtTitle = (TextView) myView.findViewById(R.id.text);
        txtTitle.setText(item.getText());

        ImageView imageView = (ImageView) myView.findViewById(R.id.icon);
        imageView.setImageDrawable(context.getResources().getDrawable(item.getDrawable()));

        return myView;
    }

    public ArrayList<LeftMenuItem> createItems() {
        ArrayList<LeftMenuItem> items = new ArrayList<LeftMenuItem>();
        String[] strings = getContext().getResources().getStringArray(R.array.fragments_array);

        // Index i here pairs with index i of the string array. More than seven strings would make
        // drawables[i] throw ArrayIndexOutOfBoundsException, and fewer leave the trailing icons
        // unused.
        int[] drawables = { R.drawable.play_50, R.drawable.ask_question_50,
                R.drawable.top_questions_50, R.drawable.top_users_50,
                R.drawable.my_questions_50, R.drawable.profile_50,
                R.drawable.settings_50 };


        for(int i= 0; i < strings.length; i++)
            items.add(new LeftMenuItem(strings[i], drawables[i]));

        return items;
    }

    /**
     * This is a non-static inner class, so each item holds a reference to the adapter that created
     * it.
     */
    public class LeftMenuItem {
        private String _text;
        private int _drawable;

        public LeftMenuItem(String text, int drawable) {
            _text = text;
            _drawable = drawable;
        }

        public String getText() {
            return _text;
        }

        public int getDrawable() {
            return _drawable;
        }
    }
}
