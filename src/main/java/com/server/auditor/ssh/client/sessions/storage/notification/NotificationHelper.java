/*
 * Builds the session service's summary notification and posts the per-connection and per-rule
 * ones, all on one low-importance channel that is created on construction on Android 8.0 and
 * later. The summary text lists only the nonzero session counts, and tapping it opens
 * TerminalActivity. Each connection or rule notification has a close action that sends
 * SessionStorageService an intent carrying the id to close. Notification ids fall in separate
 * ranges: the fixed summary id, 1000 plus a connection position, and 100000 plus a rule's database
 * id. Removal recomputes the same id to cancel.
 */
package com.server.auditor.ssh.client.sessions.storage.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

/**
 * The notifications of the session service: the ongoing one with the session counts (which keeps
 * the service in the foreground), one per opened connection, and one per running port forwarding
 * rule, each with an action that closes it.
 */
public class NotificationHelper {

    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "sessions";

    /**
     * With these offsets, position 3 maps to id 1003 and rule id 7 to 100007. Connection positions
     * below 99000 stay under the rule range.
     */
    private static final int CONNECTION_NOTIFICATION_BASE = 1000;
    private static final int PF_NOTIFICATION_BASE = 100000;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public NotificationHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one, so every new helper can run this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.sessions_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The counts are joined in a fixed order. For terminals 2, sftp 0 and port forwarding 1, the
     * text is the terminal plural and the port forwarding plural joined by ", ". Only
     * NOTIFICATION_DESTROY_SERVICE makes the notification dismissible; every other type keeps it
     * ongoing.
     */
    public Notification buildNotification(NotificationType type, int terminals, int sftp, int portForwarding) {
        StringBuilder text = new StringBuilder();
        append(text, R.plurals.sessions_notification_terminals, terminals);
        append(text, R.plurals.sessions_notification_sftp, sftp);
        append(text, R.plurals.sessions_notification_port_forwarding, portForwarding);
        Intent open = new Intent(mContext, TerminalActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sessions_notification)
                .setContentTitle(mContext.getString(R.string.sessions_notification_title))
                .setContentText(text.toString())
                .setOngoing(type != NotificationType.NOTIFICATION_DESTROY_SERVICE)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /**
     * A zero or negative count adds nothing. The count is passed twice: once to pick the plural
     * form and once as its format argument.
     */
    private void append(StringBuilder text, int pluralsId, int count) {
        if (count > 0) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(mContext.getResources().getQuantityString(pluralsId, count, count));
        }
    }

    public void cancelNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * An empty or null alias falls back to the host. The position is the close PendingIntent's
     * request code, so each position gets its own PendingIntent and keeps its own extra. It is
     * also the notification id offset, so posting again for the same position replaces that
     * notification.
     */
    public void showConnectionNotification(BaseConnection connection, int position, int osType) {
        String title = connection.getAlias();
        if (TextUtils.isEmpty(title)) {
            title = connection.getHost();
        }
        Intent close = new Intent(mContext, SessionStorageService.class)
                .setAction(SessionStorageService.ACTION_CLOSE_CHOSEN_CONNECTION)
                .putExtra(SessionStorageService.EXTRA_CONNECTION_ID_CLOSE, (long) position);
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sessions_notification)
                .setContentTitle(title)
                .addAction(0, mContext.getString(R.string.sessions_notification_close),
                        PendingIntent.getService(mContext, position, close, PendingIntent.FLAG_IMMUTABLE))
                .build();
        mNotificationManager.notify(CONNECTION_NOTIFICATION_BASE + position, notification);
    }

    public void showPortForwardingNotification(IPFRule rule, Connection connection) {
        // Only a RuleDBModel has a database id. Any other rule uses 0 and so shares notification
        // id 100000 and request code 0 with every such rule, each replacing the last.
        long id = rule instanceof RuleDBModel ? ((RuleDBModel) rule).getIdInDatabase() : 0;
        Intent close = new Intent(mContext, SessionStorageService.class)
                .setAction(SessionStorageService.ACTION_CLOSE_PF_RULE)
                .putExtra(SessionStorageService.EXTRA_CONNECTION_ID_CLOSE, id);
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sessions_notification)
                .setContentTitle(mContext.getString(R.string.sessions_notification_port_forwarding_title,
                        rule.getType(), connection.getHost()))
                .setContentText(rule.getBoundAddress() + ":" + rule.getLocalPort() + " \u2192 "
                        + rule.getHost() + ":" + rule.getRemotePort())
                .addAction(0, mContext.getString(R.string.sessions_notification_close),
                        PendingIntent.getService(mContext, (int) id, close, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The long id is cast to int both here and for the request code.
        // removePortForwardingNotification repeats the same arithmetic so its cancel hits this id.
        mNotificationManager.notify(PF_NOTIFICATION_BASE + (int) id, notification);
    }

    public void removePortForwardingNotification(RuleDBModel rule) {
        mNotificationManager.cancel(PF_NOTIFICATION_BASE + (int) rule.getIdInDatabase());
    }
}
