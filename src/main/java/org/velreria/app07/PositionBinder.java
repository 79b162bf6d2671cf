package org.velreria.app07;

/**
 * Tells a list adapter which layout and which binding variable each position uses.
 */
public interface PositionBinder {
    /**
     * Id of the binding variable that the item for this position is set on.
     */
    int getBindingVariableId(int position);

    /**
     * Layout resource inflated for this position.
     */
    int getLayoutResId(int position);
}
