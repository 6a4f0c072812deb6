// Stand-in for the multi-selection library's left adapter: holds the available items.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseLeftAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseAdapter<T, VH> {
}
