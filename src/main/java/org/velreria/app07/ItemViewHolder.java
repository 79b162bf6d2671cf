package org.velreria.app07;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

/**
 * Holder of one list row and its binding. The row's thumbnail request is kept here, so a
 * recycled row's earlier load is cleared when the row is bound again.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements RequestHolder {
    /**
     * Id of the layout variable that takes the row's holder; the item takes the position
     * binder's variable.
     */
    public static final int VIEW_HOLDER_VARIABLE_ID = 31;

    private final ViewDataBinding mBinding;
    private Request mRequest;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        mBinding = binding;
        binding.setVariable(VIEW_HOLDER_VARIABLE_ID, this);
    }

    /**
     * Sets the item on the row's binding and puts it on the views now.
     */
    public void bind(int variableId, Object item) {
        mBinding.setVariable(variableId, item);
        mBinding.executePendingBindings();
    }

    @Override
    public Request getRequest() {
        return mRequest;
    }

    @Override
    public void setRequest(Request request) {
        mRequest = request;
    }
}
