/*
 * Base list view holder that builds one Markwon markdown renderer from the item view's context
 * when it is created. Subclasses reuse that renderer through getMarkdownRenderer on every bind.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MarkdownViewHolder extends RecyclerView.ViewHolder {

    private final io.noties.markwon.Markwon markdownRenderer;

    public MarkdownViewHolder(@NonNull View itemView) {
        super(itemView);
        markdownRenderer = io.noties.markwon.Markwon.create(itemView.getContext());
    }

    public final io.noties.markwon.Markwon getMarkdownRenderer() {
        return markdownRenderer;
    }
}
