/*
 * Supplies the item views of a list. getView inflates layoutId only when no recycled view is
 * offered, stores a ListItemHolder in that view's tag, and on every call passes the holder and the
 * item to the subclass's convert.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a ListView or GridView: one layout for every item, views reused through a
 * ListItemHolder kept in the item view's tag; subclasses fill a cell in convert.
 */
public abstract class ListItemAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> items;
    private final int layoutId;

    public ListItemAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        // A null list turns into an empty list, so getCount returns 0. Any other list is kept by
        // reference, so changes the caller makes to it show up here.
        this.items = items == null ? new ArrayList<>() : items;
        this.layoutId = layoutId;
    }

    protected abstract void convert(ListItemHolder holder, T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions and not items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemHolder holder;
        if (convertView == null) {
            // parent supplies the layout params, and attachToRoot is false because the list view
            // adds the view itself.
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ListItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled view is assumed to have been inflated here, so its tag holds a
            // ListItemHolder.
            holder = (ListItemHolder) convertView.getTag();
        }
        convert(holder, getItem(position));
        return convertView;
    }
}
