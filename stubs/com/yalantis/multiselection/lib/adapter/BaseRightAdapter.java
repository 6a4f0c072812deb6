// Stand-in for the multi-selection library's right adapter: holds the selected items.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRightAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseAdapter<T, VH> {
}
