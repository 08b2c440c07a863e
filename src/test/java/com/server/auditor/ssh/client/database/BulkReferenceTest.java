package com.server.auditor.ssh.client.database;

import static org.junit.Assert.assertEquals;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Sync payloads read the database as the sync code builds them: a foreign key whose row is stored
 * under that server id stays a number, one that is not becomes a "<set>/<id>" reference.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class BulkReferenceTest {

    @Test
    public void storedRemoteIdsStayNumbersOthersBecomeReferences() {
        HostDBModel host = new HostDBModel();
        host.setAddress("a.test");
        host.setIdOnServer(42L);
        App.getInstance().getHostDBAdapter().putItem(host);
        TagDBModel tag = new TagDBModel("prod");
        tag.setIdOnServer(9L);
        App.getInstance().getTagDBAdapter().putItem(tag);

        TagHostBulk tagHost = new TagHostBulk(9L, 42L, "2026-01-01T00:00:00Z", false);
        assertEquals(42L, tagHost.getHostId());
        assertEquals(9L, tagHost.getTagId());

        SnippetHostBulk snippetHost = new SnippetHostBulk(5L, 43L, "2026-01-01T00:00:00Z");
        assertEquals("host_set/43", snippetHost.getHostId());
        assertEquals("snippet_set/5", snippetHost.getSnippetId());
    }
}
