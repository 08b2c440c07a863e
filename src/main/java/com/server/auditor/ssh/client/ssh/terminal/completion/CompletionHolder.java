package com.server.auditor.ssh.client.ssh.terminal.completion;

import java.util.ArrayList;
import java.util.List;

import terminal.emulator.core.completion.CompletionItem;

/**
 * The completions shown for the current query; the completion list shows this list.
 */
public class CompletionHolder {

    private final List<CompletionItem> mCompletionItems = new ArrayList<>();

    public List<CompletionItem> getCompletionItems() {
        return mCompletionItems;
    }
}
