package co.in.midarix.tps.recyclerhelper;

/**
 * Implemented by a ViewHolder that changes its look while it is dragged or swiped; called by
 * SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * A drag or swipe of this row has started.
     */
    void onItemSelected();

    /**
     * The drag or swipe of this row has ended.
     */
    void onItemClear();
}
