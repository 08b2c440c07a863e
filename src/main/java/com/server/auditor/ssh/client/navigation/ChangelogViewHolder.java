/*
 * Shows one changelog notification in a list. bind fills the title, renders the description as
 * markdown through the renderer inherited from MarkdownViewHolder, and shows the new-item
 * indicator only when the model is not marked as shown. Tapping the row opens the changelog page
 * in any app that handles a view intent, and hides that indicator on this row.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.server.auditor.ssh.client.ViewIds;

public final class ChangelogViewHolder extends MarkdownViewHolder {

    private final String changelogUrl = "https://docs.vendor.example/changelog/android";

    public ChangelogViewHolder(@NonNull View itemView) {
        super(itemView);
        itemView.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(changelogUrl));
            // resolveActivity returns null when no installed app can open the page; skipping
            // startActivity then avoids an ActivityNotFoundException, and the indicator is still
            // hidden.
            if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                v.getContext().startActivity(intent);
            }
            ((AppCompatImageView)itemView.findViewById(ViewIds.notification_new_indicator)).setVisibility(View.GONE);
        });
    }

    public final void bind(@NonNull NotificationModel model) {
        View view = itemView;
        ((AppCompatTextView) view.findViewById(ViewIds.notification_title)).setText(model.getTitle());
        io.noties.markwon.Markwon markdownRenderer = this.getMarkdownRenderer();
        view = itemView;
        AppCompatTextView notificationDescription = view.findViewById(ViewIds.notification_description);
        markdownRenderer.setMarkdown(notificationDescription,model.getDescription());
        ((AppCompatImageView)view.findViewById(ViewIds.notification_new_indicator)).setVisibility(model.isShowed() ? View.GONE : View.VISIBLE);
    }
}
