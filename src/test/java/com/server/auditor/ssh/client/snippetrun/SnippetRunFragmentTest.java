/*
 * Runs a saved snippet through the app's UI against an in-process SSH server with a prompt shell.
 * Hosts are saved as aliases of that server. One path picks hosts in dialogs and checks the run
 * screen's per-host results and summary; a wrong password on one host counts as that host's error.
 * The other path starts terminal sessions first, picks both open connections, and waits for the
 * snippet's output in each terminal. Work happens on SSH threads and on the Robolectric main
 * looper, so every wait goes through await, which advances the looper and sleeps until the
 * condition holds or 30 seconds pass.
 */
package com.server.auditor.ssh.client.snippetrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.snippets.SnippetsListFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import sshserver.SshServerRule;

/**
 * A saved snippet `echo hi` is run from the snippets section on two saved hosts of the SSH server
 * on this machine: the run screen lists both hosts, each with its result, and counts them done.
 * Run on open connections picked from their list, it is typed into both terminals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class SnippetRunFragmentTest {

    @Rule
    public final SshServerRule server = new SshServerRule().promptShell().sessionService();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each round moves the paused main looper ahead by 100 ms, running the tasks due by then, and
     * sleeps 20 ms of real time so network threads can make progress. After the loop, the
     * condition is checked once more, so a timeout fails with "timed out" instead of returning
     * quietly.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * A null list returns no rows, so a wait can poll before the list exists. The list is measured
     * at 1080 by 1920 so that its rows exist as children; only rows that fit in that height are
     * returned.
     */
    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        if (list == null) {
            return rows;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Reads the text of the given view inside a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Finds the host row whose header equals the alias. It returns null while the list is missing
     * or the row is not laid out yet.
     */
    private static View hostRow(SshNavigationDrawerActivity activity, String header) {
        for (View row : rows(activity.findViewById(R.id.hosts_list_view))) {
            if (header.equals(text(row, R.id.header_text))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns "" while the connection has no terminal session, so checks with contains can poll
     * safely before the session exists.
     */
    private static String screen(int connectionId) {
        return SessionManager.getInstance().getTerminalSession(connectionId) == null ? ""
                : SessionManager.getInstance().getTerminalSession(connectionId).getTerminal().getScreen().toString();
    }

    private void saveHost(String alias) {
        saveHost(server.host(alias));
    }

    /**
     * The host goes through the app's host manager, together with an empty ChainingHost and an
     * empty list.
     */
    private static void saveHost(Host host) {
        App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                .addHost(host, new ChainingHost(), new ArrayList<>());
    }

    private static void pickHost(SshNavigationDrawerActivity activity, String alias) throws InterruptedException {
        // Waits for the row to exist, then clicks its clickable layout and waits until the targets
        // dialog is showing.
        await(() -> hostRow(activity, alias) != null);
        hostRow(activity, alias).findViewById(R.id.clickable_layout).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Runs the saved snippet "greet" (`echo hi`) from the snippets section on the hosts alpha and beta,
     * and waits on the run screen, the main screen staying alive under it as Android leaves it, until
     * the summary reads the text.
     */
    private SnippetRunActivity runGreet(String summaryText) throws Exception {
        SnippetDBModel snippet = new SnippetDBModel();
        snippet.setTitle("greet");
        snippet.setExpression("echo hi");
        App.getInstance().getSnippetDBAdapter().putItem(snippet);
        // The main screen opens on the snippets section, and row 0 is the only saved snippet.
        ActivityController<SshNavigationDrawerActivity> main = mainScreen(new SnippetsListFragment());
        SshNavigationDrawerActivity activity = main.get();
        List<View> snippets = rows(activity.findViewById(R.id.snippets_list));
        assertEquals("greet", text(snippets.get(0), R.id.snippet_title));
        snippets.get(0).findViewById(R.id.snippet_run).performClick();
        // Item 0 of the run dialog leads to picking saved hosts, while the last test uses item 1
        // for open connections.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        pickHost(activity, "alpha");
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alpha", shadowOf(targets).getMessage().toString());
        // The neutral button keeps the run open for another host. The dialog's message lists the
        // aliases picked so far, separated by ", ".
        targets.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The reset drops the dialog that is already showing. The next pickHost then waits for
        // beta's new dialog instead of returning on the old one.
        ShadowAlertDialog.reset();
        pickHost(activity, "beta");
        targets = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alpha, beta", shadowOf(targets).getMessage().toString());
        // The positive button starts the run with the picked hosts. The run screen's intent is
        // collected from the application.
        targets.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent runIntent = shadowOf(app).getNextStartedActivity();
        assertNotNull(runIntent);
        assertEquals(SnippetRunActivity.class.getName(), runIntent.getComponent().getClassName());

        SnippetRunActivity run = Robolectric.buildActivity(SnippetRunActivity.class, runIntent).setup().get();
        main.pause().stop();
        TextView summary = run.findViewById(R.id.snippet_summary_status);
        // The summary is polled until it reads the expected text, because the results arrive from
        // the SSH sessions.
        await(() -> summaryText.equals(summary.getText().toString()));
        assertEquals(View.VISIBLE, run.findViewById(R.id.done_snippet_execution).getVisibility());
        assertEquals("'greet' completed", run.getSupportActionBar().getTitle().toString());
        return run;
    }

    /** The run screen's rows: each host's alias and its result. */
    private static List<String> results(SnippetRunActivity run) {
        List<String> results = new ArrayList<>();
        for (View row : rows(run.findViewById(R.id.connections_list))) {
            results.add(text(row, R.id.header_text) + ": " + text(row, R.id.footer_text));
        }
        Collections.sort(results);
        return results;
    }

    @Test
    public void snippetRunsOnTwoHostsAndShowsBothResults() throws Exception {
        saveHost("alpha");
        saveHost("beta");
        // With two good hosts, both rows read Completed and the summary counts 2 of 2.
        assertEquals(Arrays.asList("alpha: Completed", "beta: Completed"), results(runGreet("2 of 2 completed")));
    }

    @Test
    public void aWrongPasswordIsThatHostsFailure() throws Exception {
        saveHost("alpha");
        Host beta = server.host("beta");
        // Beta gets an identity with the wrong password. Its login fails, so its row shows an
        // error with exit code 1, while alpha still completes.
        beta.getSshProperties().setIdentity(new Identity(null, "user", "wrong", null, false));
        saveHost(beta);
        // The failed host still counts as completed in the summary, with 1 error added, for
        // example "2 of 2 completed, 1 error".
        assertEquals(Arrays.asList("alpha: Completed", "beta: Error (exit code 1)"),
                results(runGreet("2 of 2 completed, 1 error")));
    }

    @Test
    public void snippetIsTypedIntoTheOpenConnectionsPicked() throws Exception {
        saveHost("alpha");
        saveHost("beta");
        // One terminal session is started for each saved host, so two connections are active
        // before the snippet runs.
        for (com.server.auditor.ssh.client.database.models.HostDBModel row
                : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager.startTerminalSession(app,
                    App.getInstance().getHostDBAdapter().getApplicationModel(row.getIdInDatabase()));
        }
        await(() -> SessionManager.getInstance().getActiveTerminalConnection().size() == 2);
        int first = (int) SessionManager.getInstance().getActiveTerminalConnection().get(0).getId();
        int second = (int) SessionManager.getInstance().getActiveTerminalConnection().get(1).getId();
        // Both shells must have printed their prompt before the snippet is typed. Otherwise the
        // input could arrive before the shell is ready.
        await(() -> screen(first).contains("prompt$") && screen(second).contains("prompt$"));
        SnippetDBModel snippet = new SnippetDBModel();
        snippet.setTitle("greet");
        snippet.setExpression("echo hi");
        App.getInstance().getSnippetDBAdapter().putItem(snippet);

        Intent runIntent;
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen(new SnippetsListFragment())) {
            SshNavigationDrawerActivity activity = controller.get();
            rows(activity.findViewById(R.id.snippets_list)).get(0).findViewById(R.id.snippet_run).performClick();
            // Item 1 of the run dialog lists the open connections, and both are tapped to become
            // targets.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            idle();
            List<View> targets = rows(activity.findViewById(R.id.connections_list));
            assertEquals(2, targets.size());
            targets.get(0).performClick();
            idle();
            rows(activity.findViewById(R.id.connections_list)).get(1).performClick();
            idle();
            TextView run = activity.findViewById(R.id.snippet_run_targets);
            assertEquals(View.VISIBLE, run.getVisibility());
            // Once targets are picked, the run button's text names the snippet and the count of
            // targets, here "greet" and 2.
            assertEquals(String.format(activity.getString(R.string.run_snippet_on_targets), "greet", 2),
                    run.getText().toString());
            run.performClick();
            idle();
            runIntent = shadowOf(app).getNextStartedActivity();
            // Other activities may have been started from the application, so intents are drained
            // until the run screen's intent. The loop stops at null, and the following assertion
            // fails in that case.
            while (runIntent != null && !SnippetRunActivity.class.getName().equals(runIntent.getComponent().getClassName())) {
                runIntent = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(runIntent);
        }

        try (ActivityController<SnippetRunActivity> controller =
                     Robolectric.buildActivity(SnippetRunActivity.class, runIntent).setup()) {
            SnippetRunActivity activity = controller.get();
            // A trimmed line that equals "hi" exactly is the echo's output. The typed command line
            // also contains "echo hi" after the prompt, so a plain contains check would match too
            // early.
            await(() -> screen(first).lines().anyMatch(line -> line.trim().equals("hi"))
                    && screen(second).lines().anyMatch(line -> line.trim().equals("hi")));
            assertEquals(2, rows(activity.findViewById(R.id.connections_list)).size());
            // When running on open connections, the run screen hides the summary, and the output
            // shows only in the terminals.
            assertEquals(View.GONE, activity.findViewById(R.id.snippet_summary_status).getVisibility());
        }
    }
}
