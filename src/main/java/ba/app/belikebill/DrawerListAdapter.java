/*
 * Turns DrawerImage entries into drawer rows by filling each drawer_list_item row with the entry's
 * picture and title.
 */
package ba.app.belikebill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DrawerListAdapter extends ArrayAdapter<DrawerImage> {

    public DrawerListAdapter(Context context, List<DrawerImage> drawerImages) {
        super(context, R.layout.drawer_list_item, drawerImages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled as it is, and a row is inflated only when none is offered.
        // Passing false uses parent for layout params but leaves adding the row to the list.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
        }
        // The entry comes from the list given to the constructor. A null entry there would throw
        // on the getters below.
        DrawerImage drawerImage = getItem(position);
        ((ImageView) convertView.findViewById(R.id.drawer_list_item_image)).setImageResource(drawerImage.getResId());
        ((TextView) convertView.findViewById(R.id.drawer_list_item_title)).setText(drawerImage.getTitle());
        return convertView;
    }
}
