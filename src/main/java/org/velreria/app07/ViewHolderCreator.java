package org.velreria.app07;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/*
 * Especie de clase 'View Holder' con la diferencia q además
 * de servir para crear la instancia de View para su correspondiente ViewHolder,
 * puede servir para confirmar el ViewType del elemento creado
 */
public interface ViewHolderCreator<T extends RecyclerView.ViewHolder> {
    /**
     * Builds the holder for the given parent and view type. The caller can then check that the
     * returned T matches the view type it asked for.
     */
    T onCreateViewHolder(ViewGroup parent, int viewType);
}
