package co.in.midarix.tps.recyclerhelper;

/**
 * Implemented by a RecyclerView adapter whose rows can be dragged to a new place or swiped away;
 * called by SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    /**
     * A dragged row has moved one step, from fromPosition to toPosition; returns true when the
     * adapter moved it.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * The row at position has been swiped away.
     */
    void onItemDismiss(int position);
}
