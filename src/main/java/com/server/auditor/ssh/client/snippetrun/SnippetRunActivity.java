package com.server.auditor.ssh.client.snippetrun;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;

/**
 * The run screen of a snippet: on the saved hosts of "running_hosts" (their results tracked) or
 * typed into the open connections of "active_connections".
 */
public class SnippetRunActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snippet_run_activity);
        if (savedInstanceState == null) {
            SnippetItem snippet = getIntent().getParcelableExtra("snippet_item");
            ArrayList<Integer> hostIds = getIntent().getIntegerArrayListExtra("running_hosts");
            SnippetRunFragment fragment = hostIds != null
                    ? SnippetRunFragment.newInstanceWithHosts(snippet, true, hostIds)
                    : SnippetRunFragment.newInstanceWithConnections(snippet,
                    getIntent().getIntegerArrayListExtra("active_connections"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.snippet_run_container, fragment)
                    .commit();
        }
    }
}
