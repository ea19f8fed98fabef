package com.lanretra.application.add_card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanretra.application.add_card.reorder.IReorder;
import com.lanretra.application.add_card.reorder.ReorderHandler;
import com.lanretra.application.data.Resource;

import java.util.ArrayList;

/**
 * SelectedResourceAdapter whose resources are moved by dragging: the dragged resource takes the
 * place of each cell it is dragged over, and is dimmed until the drag ends.
 */
public class ReorderableSelectedResourceAdapter extends SelectedResourceAdapter implements IReorder<Resource> {
    private static final float DRAGGED_ALPHA = 0.3f;

    private ReorderHandler<Resource> mReorderHandler;
    /**
     * -1 means no cell is dimmed.
     */
    private int mSelectedPosition = -1;

    public ReorderableSelectedResourceAdapter(Context context, ArrayList<Resource> resources, int itemWidth) {
        super(context, resources, itemWidth);
    }

    public void setReorderHandler(ReorderHandler<Resource> reorderHandler) {
        mReorderHandler = reorderHandler;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The alpha is set on every call because a recycled view may come in still dimmed.
        view.setAlpha(position == mSelectedPosition ? DRAGGED_ALPHA : 1f);
        if (mReorderHandler != null) {
            // Every cell, empty ones too, becomes a drop target.
            mReorderHandler.setDragListenerTo(view);
        }
        return view;
    }

    /**
     * v is the cell the drag entered; an empty cell counts as the last resource.
     */
    @Override
    public void reorder(View v, Resource transData) {
        // The tag is the position SelectedResourceAdapter.getView set. With 3 resources, a drag
        // over cell 7 gives to = 2.
        int to = Math.min((Integer) v.getTag(), mResources.size() - 1);
        int from = mResources.indexOf(transData);
        // A resource no longer in the list, or a drag over its own cell, changes nothing.
        if (from < 0 || from == to) return;

        mResources.remove(from);
        // The list is shorter by one after the removal, so adding at to puts it in cell to.
        // [A,B,C] with A over cell 2: [B,C], then [B,C,A].
        mResources.add(to, transData);
        // The moved resource stays dimmed in its new cell until reorderFinish.
        setSelectedPosition(to);
    }

    @Override
    public void reorderFinish() {
        setSelectedPosition(-1);
    }
}
