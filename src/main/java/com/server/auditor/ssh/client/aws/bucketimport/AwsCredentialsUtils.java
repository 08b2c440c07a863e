/*
 * Helpers for stored AWS credentials. One removes the four secure-storage entries that
 * AwsCredentialsViewModel reads and writes. The other shows a confirmation dialog whose positive
 * button runs the caller's listener.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

public class AwsCredentialsUtils {

    public static void clearStoredCredentials() {
        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();
        // These are the same four keys the view model uses; any new stored entry must be added
        // here too, or a forget leaves it behind.
        secureStorage.remove("6150B9DD15CA7CE6C1BE16FFDD83");
        secureStorage.remove("617F64535997E3A43AE129A5C868");
        secureStorage.remove("6177735F73335F6275636B65745F6E616D65");
        secureStorage.remove("6177735F73335F726567696F6E5F6E616D65");
    }

    public static void showForgetDialog(Context context, DialogInterface.OnClickListener onForgetClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.aws_forget_credentials_title)
                .setMessage(R.string.aws_forget_credentials_message);

        // Cancel only dismisses the dialog; nothing is removed unless the caller's listener does
        // it.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("Forget", onForgetClickListener)
                .show();
    }
}
