package org.velreria.app07;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * List adapter over the rows of a cursor. Each row is made from the position binder's layout,
 * and the item that getItemToBind makes from the cursor row is set on the row's binding. A new
 * cursor is diffed against the old one (calculateDiff) so only changed rows are rebound.
 *
 * @param <T> the item put on each row
 */
public abstract class CursorItemAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {
    protected final PositionBinder positionBinder;
    protected final int backgroundType;
    protected final boolean autoColorsEnabled;

    private Cursor mCursor;
    private int mIdColumn = -1;
    private boolean mImageFallbackColorFromToolbar;
    private int mToolbarColor;
    private boolean mDarkTheme;

    public CursorItemAdapter(Cursor c, PositionBinder binder, int colorBackgroundType,
                             boolean autoColors, String signature) {
        this.positionBinder = binder;
        this.backgroundType = colorBackgroundType;
        this.autoColorsEnabled = autoColors;
        setHasStableIds(true);
        setCursor(c);
    }

    /**
     * Makes the item put on a row from the cursor, which is at the row's position.
     */
    public abstract T getItemToBind(Context context, Cursor cursor, int layoutId);

    /**
     * Called once for each new row binding, before any item is set on it.
     */
    protected abstract void onCreateItemBinding(ViewDataBinding binding);

    /**
     * The differences between the old and the new cursor, or null to rebind every row.
     */
    protected DiffUtil.DiffResult calculateDiff(Cursor oldCursor, Cursor newCursor,
                                                      int oldIdColumn, int newIdColumn) {
        return null;
    }

    /**
     * The adapter's cursor moved to position, or null when there is no cursor. A position outside
     * the rows leaves the cursor before the first or after the last row.
     */
    public Cursor getCursor(int position) {
        if (mCursor != null) {
            mCursor.moveToPosition(position);
        }
        return mCursor;
    }

    /**
     * Shows the rows of newCursor (null empties the list) and returns the old cursor, which is
     * not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = mCursor;
        if (newCursor == oldCursor) {
            return null;
        }
        DiffUtil.DiffResult diff = null;
        if (oldCursor != null && newCursor != null && !oldCursor.isClosed()) {
            diff = calculateDiff(oldCursor, newCursor, mIdColumn,
                    newCursor.getColumnIndexOrThrow("_id"));
        }
        setCursor(newCursor);
        if (diff != null) {
            diff.dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    private void setCursor(Cursor cursor) {
        mCursor = cursor;
        mIdColumn = cursor != null ? cursor.getColumnIndexOrThrow("_id") : -1;
    }

    /**
     * When true, rows with no image of their own fall back to the toolbar's color.
     */
    public void setImageFallbackColorFromToolbar(boolean fromToolbar) {
        mImageFallbackColorFromToolbar = fromToolbar;
    }

    public void setToolbarColor(int color) {
        mToolbarColor = color;
        notifyDataSetChanged();
    }

    /**
     * The toolbar's color when the rows take their fallback color from it, else 0 (unset).
     */
    protected int toolbarColor() {
        return mImageFallbackColorFromToolbar ? mToolbarColor : 0;
    }

    /**
     * Whether the list's theme is dark (not android:isLightTheme).
     */
    protected boolean isDarkTheme() {
        return mDarkTheme;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        TypedArray a = recyclerView.getContext().obtainStyledAttributes(
                new int[] { android.R.attr.isLightTheme });
        mDarkTheme = !a.getBoolean(0, true);
        a.recycle();
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor(position);
        return cursor != null && !cursor.isBeforeFirst() && !cursor.isAfterLast()
                ? cursor.getLong(mIdColumn) : RecyclerView.NO_ID;
    }

    /**
     * The view type of a row is its layout.
     */
    @Override
    public int getItemViewType(int position) {
        return positionBinder.getLayoutResId(position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ViewDataBinding binding = createBinding(root, viewType);
        onCreateItemBinding(binding);
        return new ItemViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        int layoutId = positionBinder.getLayoutResId(position);
        T item = getItemToBind(holder.itemView.getContext(), getCursor(position), layoutId);
        holder.bind(positionBinder.getBindingVariableId(position), item);
    }

    /**
     * The binding of a row layout (what data binding's generator would make for it).
     */
    private static ViewDataBinding createBinding(View root, int layoutId) {
        switch (layoutId) {
            case R.layout.youtube_list_row:
                return new YouTubeListRowBinding(root);
            default:
                throw new IllegalArgumentException("No binding for layout " + layoutId);
        }
    }
}
