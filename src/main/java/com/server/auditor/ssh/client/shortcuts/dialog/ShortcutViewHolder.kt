package com.server.auditor.ssh.client.shortcuts.dialog

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds one row of the shortcut screens: a key or a divider of the key grid, or a saved shortcut.
 */
class ShortcutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
