// Stand-in for the multi-selection library's selector: moves items between the left
// (available) and right (selected) adapters.
package com.yalantis.multiselection.lib;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

import java.util.ArrayList;
import java.util.List;

public class MultiSelect<T> {

    private final BaseLeftAdapter<T, ?> leftAdapter;
    private final BaseRightAdapter<T, ?> rightAdapter;

    MultiSelect(BaseLeftAdapter<T, ?> leftAdapter, BaseRightAdapter<T, ?> rightAdapter) {
        this.leftAdapter = leftAdapter;
        this.rightAdapter = rightAdapter;
    }

    /** Moves the left item at position to the end of the selected list. */
    public void select(int position) {
        if (position < 0 || position >= leftAdapter.getItemCount()) {
            return;
        }
        rightAdapter.addItem(leftAdapter.removeItem(position), false);
    }

    /** Moves the selected item at position back to the end of the left list. */
    public void deselect(int position) {
        if (position < 0 || position >= rightAdapter.getItemCount()) {
            return;
        }
        leftAdapter.addItem(rightAdapter.removeItem(position), false);
    }

    public List<T> getSelectedItems() {
        return new ArrayList<>(rightAdapter.getItems());
    }
}
