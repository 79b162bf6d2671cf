package org.velreria.app07;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Binding of R.layout.youtube_list_row, written by hand since data binding's generator does not
 * run in this build. Its variables are the row's YouTubeItem (id 30) and the row's holder.
 */
public class YouTubeListRowBinding extends ViewDataBinding {
    public static final int ITEM_VARIABLE_ID = 30;

    private YouTubeItem mItem;
    private ItemViewHolder mViewHolder;

    public YouTubeListRowBinding(View root) {
        super(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == ITEM_VARIABLE_ID) {
            mItem = (YouTubeItem) value;
            return true;
        } else if (variableId == ItemViewHolder.VIEW_HOLDER_VARIABLE_ID) {
            mViewHolder = (ItemViewHolder) value;
            return true;
        }
        return false;
    }

    @Override
    public void executePendingBindings() {
        if (mItem != null && mViewHolder != null) {
            mItem.bind(mViewHolder);
        }
    }
}
