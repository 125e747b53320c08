/*
 * Backs a ListView with one row per entry of the names array. Each row shows the name and two
 * image buttons. getView fills a recycled row when it gets one and sets one listener on both
 * buttons; the listener calls performItemClick on the parent. The list's OnItemClickListener
 * therefore handles both buttons and tells them apart by the view it receives.
 */
package sme.oelmann.sme_tools.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import sme.oelmann.sme_tools.R;

/**
 * A row per name with a details and a remove button. A button's click reaches the list's
 * OnItemClickListener with the button as the view.
 */
public class ImageListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] names;

    public ImageListAdapter(Context context, String[] names) {
        this.inflater = LayoutInflater.from(context);
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the array's order changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused, so the name and listeners are set on every call to match this
        // position.
        if(row == null) {
            row = inflater.inflate(R.layout.list_item_image, parent, false);
        }

        TextView tvName = (TextView) row.findViewById(R.id.tvName);
        ImageButton imgButtonDetails = (ImageButton) row.findViewById(R.id.imgButtonDetails);
        ImageButton imgButtonRemove = (ImageButton) row.findViewById(R.id.imgButtonRemove);

        tvName.setText(names[position]);

        //the clicked button goes to the list as the item's view
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ListView) parent).performItemClick(view, position, getItemId(position));
            }
        };
        // Both buttons share one listener; only the view passed to performItemClick tells which
        // button was pressed.
        imgButtonDetails.setOnClickListener(listener);
        imgButtonRemove.setOnClickListener(listener);

        return row;
    }
}
