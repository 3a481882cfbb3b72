package adapter;

import android.view.View;

import com.base.basemodule.baseadapter.ViewHolder;

/**
 * The views of one ListItemAdapter cell, looked up once by id and cached (the row holder of the
 * recycler adapters, kept here in the item view's tag).
 */
public class ListItemHolder extends ViewHolder {

    public ListItemHolder(View itemView) {
        super(itemView);
    }
}
