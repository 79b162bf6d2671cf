package org.velreria.app07;

import android.view.View;

/**
 * Told when a list row is long pressed; returns true when it consumed the press.
 */
public interface ItemLongClickListener {
    boolean onItemLongClick(View view, ItemViewHolder viewHolder);
}
