/*
 * Maps every list position to one fixed layout resource, given at construction, and to one shared
 * binding variable id, so all rows are alike.
 */
package org.velreria.app07;

public class SingleLayoutPositionBinder implements PositionBinder {

    protected final int layoutId;
    
    public SingleLayoutPositionBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public int getBindingVariableId(int position) {
        // Data-binding variable id shared by every position
        return YouTubeListRowBinding.ITEM_VARIABLE_ID;
    }

    @Override
    public int getLayoutResId(int position) {
        return layoutId;
    }
}
