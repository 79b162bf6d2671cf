package org.velreria.app07;

import android.view.View;

/**
 * Told when a list row is tapped.
 */
public interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder viewHolder);
}
