// Stand-in for the multi-selection library's builder: lays out the left and right lists
// side by side in a container and returns the selector over them.
package com.yalantis.multiselection.lib;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

public class MultiSelectBuilder<T> {

    private final Class<T> type;
    private Activity activity;
    private ViewGroup container;
    private float leftWeightPercent = 50f;
    private BaseLeftAdapter<T, ?> leftAdapter;
    private BaseRightAdapter<T, ?> rightAdapter;

    public MultiSelectBuilder(Class<T> type) {
        this.type = type;
    }

    public MultiSelectBuilder<T> withContext(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MultiSelectBuilder<T> mountOn(ViewGroup container) {
        this.container = container;
        return this;
    }

    /** Share of the width, in percent, taken by the left list. */
    public MultiSelectBuilder<T> withLeftWeightPercent(float leftWeightPercent) {
        this.leftWeightPercent = leftWeightPercent;
        return this;
    }

    public MultiSelectBuilder<T> withLeftAdapter(BaseLeftAdapter<T, ?> left) {
        this.leftAdapter = left;
        return this;
    }

    public MultiSelectBuilder<T> withRightAdapter(BaseRightAdapter<T, ?> right) {
        this.rightAdapter = right;
        return this;
    }

    /** Builds the two lists inside the container and returns the selector. */
    public MultiSelect<T> build() {
        if (container == null || leftAdapter == null || rightAdapter == null) {
            throw new IllegalStateException("container and both adapters are required");
        }
        Context context = activity != null ? activity : container.getContext();

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(createList(context, leftAdapter), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, leftWeightPercent));
        row.addView(createList(context, rightAdapter), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 100f - leftWeightPercent));
        container.addView(row, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return new MultiSelect<>(leftAdapter, rightAdapter);
    }

    private static RecyclerView createList(Context context, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        return list;
    }
}
