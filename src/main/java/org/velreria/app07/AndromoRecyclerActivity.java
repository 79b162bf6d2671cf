package org.velreria.app07;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the list screens: the layout's R.id.recycler shows the rows of a cursor through the
 * adapter the subclass makes (createAdapter). swapCursor hands a new cursor to that adapter.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    protected RecyclerView mRecyclerView;
    protected CursorItemAdapter<?> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = createAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The adapter of the list, made once the layout is set; it starts with no cursor.
     */
    protected abstract CursorItemAdapter<?> createAdapter();

    /**
     * Shows the rows of cursor (null empties the list). The loader that gave the cursor closes
     * the previous one.
     */
    public void swapCursor(Cursor cursor) {
        if (mAdapter != null) {
            mAdapter.swapCursor(cursor);
        }
    }

    /**
     * The toolbar's color becomes the rows' fallback color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
        super.onToolbarSwatchReady(backgroundColor, controlsColor);
        if (mAdapter != null) {
            mAdapter.setToolbarColor(backgroundColor);
        }
    }
}
