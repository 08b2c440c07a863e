package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.util.List;

/** A file panel of the SFTP screen as its views, dialogs and list actions talk to it. */
public interface SftpListOwner {

    void onEditDialogClick(EditText input, DialogInterface dialog, int which);

    void onListDialogClick(List items, DialogInterface dialog, int which);

    void onRefreshRequested();

    void onViewClick(View view);

    /** Actions on one entry (a name in the panel's current folder). */
    interface SftpPathOwner {
        void copyPath(String path);

        void deletePath(String path);

        void movePath(String path);

        void openPath(String path);

        void renamePath(String path);

        void selectPath(String path);

        void selectPaths(String path, List paths);

        void setFlag(boolean flag);
    }

    interface SftpDialogOwner {
        void onDialogClick(DialogInterface dialog, int which);
    }

    interface SftpRenameOwner {
        void onRenameDialogShown(AlertDialog dialog, EditText input, String originalName, DialogInterface dialogInterface);
    }
}
