/*
 * Stand-in for the support library's list differ under its shortened name
 * (android.support.v7.h.c): c.a is the callback that compares two lists, c.b the result, and
 * c.a(callback, detectMoves) computes it. Written from its callers; the work is handed on to the
 * real android.support.v7.util.DiffUtil of recyclerview-v7.
 */
package android.support.v7.h;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;

public class c {
    /**
     * Compares the old and the new list, position by position.
     */
    public abstract static class a {
        public abstract int getOldListSize();

        public abstract int getNewListSize();

        public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

        public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);

        /**
         * The payload of a changed item; none by default.
         */
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return null;
        }
    }

    /**
     * The differences found between the two lists.
     */
    public static class b {
        private final DiffUtil.DiffResult mResult;

        b(DiffUtil.DiffResult result) {
            mResult = result;
        }

        /**
         * Tells the adapter of each insert, remove, move and change, so it animates the update.
         */
        public void dispatchUpdatesTo(RecyclerView.Adapter adapter) {
            mResult.dispatchUpdatesTo(adapter);
        }
    }

    /**
     * Computes the differences that turn the old list into the new one.
     */
    public static b a(final a callback, boolean detectMoves) {
        return new b(DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return callback.getOldListSize();
            }

            @Override
            public int getNewListSize() {
                return callback.getNewListSize();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return callback.areItemsTheSame(oldItemPosition, newItemPosition);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return callback.areContentsTheSame(oldItemPosition, newItemPosition);
            }

            @Override
            public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                return callback.getChangePayload(oldItemPosition, newItemPosition);
            }
        }, detectMoves));
    }
}
