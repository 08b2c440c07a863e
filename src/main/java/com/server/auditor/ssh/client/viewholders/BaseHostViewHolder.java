package com.server.auditor.ssh.client.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A list row bound to one item, shown checked or not. */
public abstract class BaseHostViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseHostViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T model, boolean flipped);
}
