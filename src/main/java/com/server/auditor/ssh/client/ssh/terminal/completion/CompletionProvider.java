/*
 * Builds up to LIMIT completion items for a query. Word matches from the completion table come
 * first, then the non-deleted snippets whose expression extends the query. The snippet loop fills
 * only the room the words left. Word items carry the word's id; snippet items carry the snippet
 * flag and the snippet's local id.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

import java.util.ArrayList;
import java.util.List;

import terminal.emulator.core.completion.AutoCompleter;
import terminal.emulator.core.completion.CompletionItem;

/**
 * Completions for a typed query: the stored completion words that start with it (most used
 * first), then the snippets whose text starts with it.
 */
public class CompletionProvider implements AutoCompleter.Provider {

    private static final int LIMIT = 10;

    @Override
    public List<CompletionItem> find(String query) {
        List<CompletionItem> items = new ArrayList<>();
        for (CompletionDBModel word : App.getInstance().getCompletionDBAdapter().findByPrefix(query, LIMIT)) {
            // Word items pass false as the snippet flag and 0 as the snippet id.
            items.add(new CompletionItem(word.getText(), word.getId(), false, 0));
        }
        for (SnippetDBModel snippet : App.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted()) {
            // The cap is shared between both sources: 7 words leave room for 3 snippets, and 10
            // words leave none.
            if (items.size() >= LIMIT) {
                break;
            }
            String expression = snippet.getExpression();
            // A snippet equal to the query is skipped, since choosing it would add nothing; a null
            // expression is skipped as well.
            if (expression != null && expression.startsWith(query) && !expression.equals(query)) {
                items.add(new CompletionItem(expression, null, true, snippet.getIdInDatabase()));
            }
        }
        return items;
    }
}
