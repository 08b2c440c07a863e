package term.emulator.core.bell;

/** A bell that rang in a session while it was not shown: which session, its title, and when. */
public class BellNotification {

    private final int sessionId;
    private final String title;
    private final long time;

    public BellNotification(int sessionId, String title, long time) {
        this.sessionId = sessionId;
        this.title = title;
        this.time = time;
    }
}
