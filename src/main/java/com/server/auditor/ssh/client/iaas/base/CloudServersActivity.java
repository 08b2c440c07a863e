package com.server.auditor.ssh.client.iaas.base;

import androidx.appcompat.app.AppCompatActivity;

public class CloudServersActivity extends AppCompatActivity {
}
