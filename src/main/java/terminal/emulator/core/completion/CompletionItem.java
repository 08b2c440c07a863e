package terminal.emulator.core.completion;

/**
 * One completion proposal: a command from the history (with its database id, if stored) or a
 * snippet (by its local snippet id). {@link #toString()} is the proposed text.
 */
public class CompletionItem {

    private final String text;
    private final Long id;
    private final boolean snippet;
    private final long snippetId;

    public CompletionItem(String text, Long id, boolean snippet, long snippetId) {
        this.text = text;
        this.id = id;
        this.snippet = snippet;
        this.snippetId = snippetId;
    }

    public boolean isSnippet() {
        return snippet;
    }

    public long getSnippetId() {
        return snippetId;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return text;
    }
}
