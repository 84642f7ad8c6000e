/*
 * Lists FontDescriptor entries in a spinner, drawing each entry's name in its own typeface both in
 * the closed spinner and in its open dropdown.
 */
package ba.app.belikebill;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FontsSpinnerAdapter extends ArrayAdapter<FontDescriptor> {

    public FontsSpinnerAdapter(Context context, List<FontDescriptor> fontDescriptors) {
        super(context, android.R.layout.simple_spinner_item, fontDescriptors);
        // Dropdown rows use the platform dropdown layout, and the closed view uses the simpler
        // item layout.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super fills the row's text from toString, and showFont then overwrites it with the name
        // and applies the font.
        return showFont(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showFont(position, super.getDropDownView(position, convertView, parent));
    }

    private View showFont(int position, View view) {
        FontDescriptor fontDescriptor = getItem(position);
        // The cast holds because both platform layouts used here have a TextView as their root
        // view.
        TextView textView = (TextView) view;
        textView.setText(fontDescriptor.getName());
        textView.setTypeface(fontDescriptor.getFont());
        return view;
    }
}
