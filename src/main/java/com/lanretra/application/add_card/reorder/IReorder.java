/*
 * Callbacks ReorderHandler makes: reorder when a drag enters a view, and reorderFinish on drop or
 * exit.
 */
package com.lanretra.application.add_card.reorder;

import android.view.View;

public interface IReorder<Data> {
    public void reorder(View v, Data transData);

    public void reorderFinish();
}
