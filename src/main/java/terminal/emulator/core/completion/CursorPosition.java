package terminal.emulator.core.completion;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a completion is shown: the query typed so far, the proposals for it, and the cursor offset
 * on the screen (row * columns + column) that the emulator fills in when the completion is drawn.
 */
public class CursorPosition {

    private final String query;
    private final List<CompletionItem> items;
    private int offset;

    public CursorPosition(String query, List<CompletionItem> items) {
        this.query = query;
        this.items = items != null ? items : new ArrayList<CompletionItem>();
    }

    public List<CompletionItem> getItems() {
        return items;
    }

    public String getQuery() {
        return query;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
