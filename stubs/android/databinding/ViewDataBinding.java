/*
 * Stand-in for data binding's ViewDataBinding (android.databinding.ViewDataBinding). Data
 * binding's code generator does not run in this build, so a row binding is written by hand as a
 * subclass: it holds the inflated row (getRoot), takes the row's item through setVariable and
 * puts the item's values on the row's views in executePendingBindings.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    /**
     * The outermost view of the bound layout.
     */
    public View getRoot() {
        return mRoot;
    }

    /**
     * Sets a layout variable. Returns false if the layout has no variable of that id.
     */
    public abstract boolean setVariable(int variableId, Object value);

    /**
     * Puts the variables' current values on the views now.
     */
    public abstract void executePendingBindings();
}
