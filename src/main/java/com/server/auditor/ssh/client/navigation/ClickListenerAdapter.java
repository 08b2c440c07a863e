package com.server.auditor.ssh.client.navigation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder that builds one renderer from the item view's context and reuses it across binds.
 */
public class ClickListenerAdapter extends RecyclerView.c0 {

    private final i.b.a.e_2 markdownRenderer;

    public ClickListenerAdapter(@NonNull View itemView) {
        super(itemView);
        markdownRenderer = i.b.a.e_2.b(itemView.getContext());
    }

    public final i.b.a.e_2 getMarkdownRenderer() {
        return markdownRenderer;
    }
}
