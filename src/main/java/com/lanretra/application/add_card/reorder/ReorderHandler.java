/*
 * Turns Android drag-and-drop events into IReorder calls. startDrag begins a system drag from a
 * view and stores the payload in mTransData. Every view passed to setDragListenerTo shares one
 * listener. That listener hands the stored payload to reorder when the drag enters the view, and
 * calls reorderFinish when the drag is dropped or leaves it.
 */
package com.lanretra.application.add_card.reorder;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.DragEvent;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReorderHandler<Data> {
    private final IReorder<Data> mReorderImpl;
    private View.OnDragListener mDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Stays true for STARTED, ENDED, DROP and EXITED. Returning true on
            // ACTION_DRAG_STARTED is what keeps the view receiving the rest of this drag's events.
            boolean isRequested = true;
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    mReorderImpl.reorder(v, mTransData);
                    isRequested = false;
                    break;
                case DragEvent.ACTION_DROP:
                case DragEvent.ACTION_DRAG_EXITED:
                    mReorderImpl.reorderFinish();
                    break;
                default:
                    isRequested = false;
            }
            return isRequested;
        }
    };
    private Data mTransData;

    public ReorderHandler(IReorder<Data> reorderImpl) {
        mReorderImpl = reorderImpl;
    }

    public void setDragListenerTo(View view) {
        view.setOnDragListener(mDragListener);
    }

    public void startDrag(View view, Data transData) {
        // No ClipData is attached and the dragged view is the local state, so the payload reaches
        // the listener only through mTransData.
        view.startDrag(null, new View.DragShadowBuilder(view), view, 0);
        mTransData = transData;
    }
}
