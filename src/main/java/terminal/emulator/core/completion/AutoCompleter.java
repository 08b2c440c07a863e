package terminal.emulator.core.completion;

import java.util.List;

/**
 * Follows what the user types on the command line and offers completions for it. Printable input
 * extends the query, backspace shortens it; Enter, control characters and escape sequences end
 * it. Proposals come from the {@link Provider}; the {@link Listener} hears of each change.
 */
public class AutoCompleter {

    public interface Listener {
        void onCompletionCleared();

        void onCompletionChanged(CursorPosition position);
    }

    /** Looks up proposals for a query (history, stored commands, snippets). */
    public interface Provider {
        List<CompletionItem> find(String query);
    }

    private final StringBuilder query = new StringBuilder();
    private Listener listener;
    private Provider provider;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public String getQuery() {
        return query.toString();
    }

    /** Takes the characters the user sent to the host. */
    public void onInput(char[] chars) {
        boolean changed = false;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == 0x7f || c == '\b') {
                if (query.length() > 0) {
                    query.setLength(query.length() - 1);
                    changed = true;
                }
            } else if (c >= 0x20) {
                query.append(c);
                changed = true;
            } else {
                reset();
                return;
            }
        }
        if (changed) {
            update();
        }
    }

    private void update() {
        if (listener == null) {
            return;
        }
        if (query.length() == 0 || provider == null) {
            listener.onCompletionCleared();
            return;
        }
        List<CompletionItem> items = provider.find(query.toString());
        listener.onCompletionChanged(new CursorPosition(query.toString(), items));
    }

    /** Forgets the query and clears a shown completion. */
    public void reset() {
        query.setLength(0);
        if (listener != null) {
            listener.onCompletionCleared();
        }
    }
}
