package adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Holder of one cell of a ListItemAdapter: finds the cell's views by id once and sets them.
 */
public class ListItemHolder {
    private final View convertView;
    private final SparseArray<View> views = new SparseArray<>();

    public ListItemHolder(View convertView) {
        this.convertView = convertView;
        convertView.setTag(this);
    }

    public View getConvertView() {
        return convertView;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        return (V) view;
    }

    public ListItemHolder setText(int id, String text) {
        TextView view = getView(id);
        view.setText(text);
        return this;
    }

    public ListItemHolder setChecked(int id, boolean checked) {
        CompoundButton view = getView(id);
        view.setChecked(checked);
        return this;
    }

    public ListItemHolder setOnCheckedChangeListener(int id, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton view = getView(id);
        view.setOnCheckedChangeListener(listener);
        return this;
    }
}
