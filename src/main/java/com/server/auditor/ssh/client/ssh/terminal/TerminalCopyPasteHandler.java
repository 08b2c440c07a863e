/*
 * Carries out the terminal's text selection actions. It copies the selection to the clipboard,
 * pastes or slowly types clipboard-gated text into the terminal view, and opens web searches for
 * selected text. Each action, whether or not it did anything, notifies the optional Callback. Copy
 * and search also turn the view's copy mode off, and pasting and typing turn it off before
 * sending. Typing is driven by a Handler bound to the calling thread, and each new typeText call
 * cancels the previous one's pending steps.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.selection.actions.SelectionActionListener;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class TerminalCopyPasteHandler implements SelectionActionListener {

    public interface Callback {
        void onFinished();
    }

    private TerminalView terminalView;
    private Context context;
    private ClipboardManager clipboard;

    private Callback callback;

    public TerminalCopyPasteHandler(Context context, TerminalView terminalView) {
        this.context = context;
        this.terminalView = terminalView;
        this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
    private Handler handler;
    private Runnable typingRunnable;

    /**
     * Only the first clip item is used, coerced to text. A null or empty clip yields "", so
     * callers can call toString safely.
     */
    private CharSequence getClipText(ClipData clipdata) {
        if (clipdata != null && clipdata.getItemCount() > 0) {
            return clipdata.getItemAt(0).coerceToText(context);
        }
        return "";
    }

    private void notifyCallback() {
        if (this.callback != null) {
            this.callback.onFinished();
        }
    }

    @Override
    public void pasteFromClipboard() {
        // Without a primary clip nothing is sent, but the callback below is still notified.
        if (clipboard.hasPrimaryClip()) {
            String clipText = getClipText(clipboard.getPrimaryClip()).toString();
            this.terminalView.setCopyMode(false);
            this.terminalView.sendText(clipText);
        }

        notifyCallback();
    }

    @Override
    public void copySelection(int max, CharSequence str) {
        // An empty or null selection skips the clipboard write and the toast. The view is still
        // redrawn, the callback notified and copy mode left.
        if (!TextUtils.isEmpty(str)) {
            clipboard.setPrimaryClip(ClipData.newPlainText((CharSequence) null, str));
            Toast.makeText(context, context.getString(R.string.copy_finished), Toast.LENGTH_LONG).show();
        }
        terminalView.postInvalidate();

        // The callback runs before copy mode is turned off, so a callback that reads copy mode
        // still sees it on.
        notifyCallback();

        this.terminalView.setCopyMode(false);
    }

    @Override
    public void searchGoogle(int col, String str) {
        if (!TextUtils.isEmpty(str)) {
            // The selected text is formatted into a link string resource and opened with an
            // ACTION_VIEW intent.
            final String googleSearchLink = context.getString(R.string.google_search_link, str);
            final Intent googleSearchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleSearchLink));
            // When no installed app can handle the link, a dialog shows the link text instead of
            // starting an activity, avoiding a failed launch.
            if (googleSearchIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(googleSearchIntent);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(googleSearchLink)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }

        terminalView.postInvalidate();

        notifyCallback();

        this.terminalView.setCopyMode(false);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void typeText(final String text) {
        // Typing happens only while the clipboard holds a primary clip, even though the text comes
        // from the argument.
        if (clipboard.hasPrimaryClip()) {
            this.terminalView.setCopyMode(false);
            final AtomicInteger index = new AtomicInteger();
            // Any typing still pending from an earlier call is cancelled, so two texts are not
            // interleaved.
            if (handler != null && typingRunnable != null) {
                handler.removeCallbacks(typingRunnable);
            }
            // A no-argument Handler uses the calling thread's Looper, so typing steps run on the
            // thread that called typeText.
            handler = new Handler();
            final Random random = new Random();
            // sends one character at a time with a random delay
            this.typingRunnable = new Runnable() {
                @Override
                public void run() {
                    // An empty text stops at once here, and this check also ends the run if it is
                    // posted after the last character.
                    if (index.get() >= text.length()) {
                        return;
                    }
                    // substring with the old and new index sends exactly one character. For "ab",
                    // the first run sends "a" and moves the index to 1.
                    terminalView.sendText(text.substring(index.get(), index.incrementAndGet()));
                    if (index.get() < text.length()) {
                        // The next character follows after a random 1 to 100 ms; after the last
                        // character nothing is posted, so the chain ends.
                        handler.postDelayed(this, random.nextInt(100) + 1);
                    }
                }
            };
            // The first character goes out 10 ms after the call.
            this.handler.postDelayed(typingRunnable, 10);
        }

        // The callback fires immediately, before the posted characters are typed.
        notifyCallback();
    }

    @Override
    public void searchServerFault(int col, String str) {
        if (!TextUtils.isEmpty(str)) {
            // This search works like the one above, using a different link string resource; it
            // falls back to a dialog when no app can open the link.
            final String serverfaultSearchLink = context.getString(R.string.serverfault_search_link, str);
            final Intent serverfaultSearchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(serverfaultSearchLink));
            if (serverfaultSearchIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(serverfaultSearchIntent);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(serverfaultSearchLink)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }

        terminalView.postInvalidate();

        notifyCallback();

        this.terminalView.setCopyMode(false);
    }
}
