package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for list and grid views: one layout per item, reused through ListItemHolder;
 * subclasses fill a cell in convert.
 *
 * @param <T> the item type
 */
public abstract class ListItemAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> data;
    private final int layoutRes;

    public ListItemAdapter(Context context, List<T> data, int layoutRes) {
        this.context = context;
        this.data = data != null ? data : new ArrayList<>();
        this.layoutRes = layoutRes;
    }

    protected abstract void convert(ListItemHolder holder, T item);

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            holder = new ListItemHolder(convertView);
        } else {
            holder = (ListItemHolder) convertView.getTag();
        }
        convert(holder, getItem(position));
        return convertView;
    }
}
