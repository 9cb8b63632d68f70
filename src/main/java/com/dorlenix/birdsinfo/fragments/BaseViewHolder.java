/*
 * Holds one list row and its bound item. bindViews runs inside this constructor, before any
 * subclass field initialisers, which run afterwards and can overwrite what it set.
 */
package com.dorlenix.birdsinfo.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of the list fragments. The constructor looks the row's views up through bindViews,
 * and the adapter sets item before each bind.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public T item;

    public BaseViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    public abstract void bindViews(View view);
}
