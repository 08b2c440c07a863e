/*
 * Supplies the grid for the shortcut dialog: a flat list of key names taken from the KeyLayouts
 * groups, with the marker "divider_shortcut" between groups. Markers become divider rows and every
 * other entry becomes a KeyTextView cell. Taps and long presses go to the three constructor
 * callbacks. When pro mode is inactive, keys in PRO_ONLY_KEYS are dimmed and tapping them calls
 * the locked callback instead. The list is empty until reloadKeys runs, and a reload on an
 * attached adapter needs notifyDataSetChanged afterwards.
 */
package com.server.auditor.ssh.client.shortcuts.dialog

import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyLayouts
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyViewStyler

/**
 * View types chosen by getItemViewType; any value other than VIEW_TYPE_KEY is built as a divider.
 */
private const val VIEW_TYPE_KEY = 1
private const val VIEW_TYPE_DIVIDER = -1

class ShortcutKeysAdapter(
    private val onKeyTap: (String) -> Unit,
    private val onKeyLongPress: (View, String) -> Unit,
    private val onLockedKeyTap: (String)->Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Includes the divider markers, so adapter positions index this list directly.
     */
    private val keys = ArrayList<String>()

    private fun dispatchKeyTap(key: String) {
        onKeyTap.invoke(key)
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private fun dispatchKeyLongPress(view: View, key: String): Boolean {
        onKeyLongPress.invoke(view, key)
        return true
    }

    override fun getItemCount(): Int = keys.size

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = group.context
        val view: View

        if (viewType == VIEW_TYPE_KEY) {
            view = KeyTextView(group.context).apply {
                val keyHeight = context.resources.getDimension(R.dimen.key_text_view_height).toInt()
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyHeight)
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 0)
                maxLines = 1
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setState(KeyTextView.State.Initial)
            }
        } else {
            // The inflated divider's layout params are replaced to give it the fixed divider
            // height.
            val onboardingDivider = LayoutInflater.from(group.context)
                .inflate(R.layout.divider, group, false)
                .apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        context.resources.getDimensionPixelOffset(R.dimen.divider_view_height)
                    )
                }
            view = onboardingDivider
        }

        return ShortcutViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // Divider rows have nothing to bind.
        if (viewType != VIEW_TYPE_KEY) return

        val keyView = holder.itemView as KeyTextView
        val key = keys[position]
        KeyViewStyler.applyTheme("Non Terminal Light", keyView)
        keyView.apply {
            // The position passed counts divider rows as well, since it is the raw adapter
            // position.
            KeyViewStyler.bindKey("Non Terminal Light", keyView, key, position, false)
            if(!AppPreferences.getInstance().isProModeActive())
            {
                // Pro-only keys are dimmed and open onboarding instead of being selected
                if(key in KeyLayouts.PRO_ONLY_KEYS)
                {
                    // This early return keeps the locked listeners and the 0.25 alpha and skips
                    // the normal setup below.
                    setAlpha(0.25f)
                    setOnClickListener {
                        onLockedKeyTap.invoke(key)
                    }
                    setOnLongClickListener { v ->
                        dispatchKeyLongPress(v, key)
                    }
                    return
                }
            }
            // Cells are recycled, so the alpha and both listeners are reset on every bind.
            setAlpha(1f)
            setOnClickListener { dispatchKeyTap(key) }
            setOnLongClickListener { v -> dispatchKeyLongPress(v, key) }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only an exact match with the marker string makes a divider.
        return if(keys[position] == "divider_shortcut") VIEW_TYPE_DIVIDER else VIEW_TYPE_KEY
    }

    fun reloadKeys() {
        keys.clear()
        keys.addAll(KeyLayouts.FIRST_KEY_GROUP)
        // A marker goes between each pair of groups, giving seven markers before the optional
        // group.
        keys.add("divider_shortcut")
        keys.addAll(KeyLayouts.SECOND_KEY_GROUP)
        keys.add("divider_shortcut")
        keys.addAll(KeyLayouts.THIRD_KEY_GROUP)
        keys.add("divider_shortcut")
        keys.addAll(KeyLayouts.FOURTH_KEY_GROUP)
        keys.add("divider_shortcut")
        keys.addAll(KeyLayouts.FIFTH_KEY_GROUP)
        keys.add("divider_shortcut")
        keys.addAll(KeyLayouts.SIXTH_KEY_GROUP)
        keys.add("divider_shortcut")
        keys.addAll(KeyLayouts.SEVENTH_KEY_GROUP)
        keys.add("divider_shortcut")
        keys.addAll(KeyLayouts.EIGHTH_KEY_GROUP)


        // The optional group, preceded by its own marker, is added only when extended shortcuts
        // are enabled.
        if(AppPreferences.getInstance().isExtendedShortcutsEnabled()) {
            keys.add("divider_shortcut")
            keys.addAll(KeyLayouts.OPTIONAL_KEY_GROUP)
        }

        // Drop adjacent duplicates, such as consecutive dividers
        for (index in keys.size - 1 downTo 1) {
            // Walking from the end means each removal only shifts entries already checked. Three
            // equal entries in a row shrink to one: [x, d, d, d] becomes [x, d, d], then [x, d].
            if (keys[index] == keys[index-1]) {
                keys.removeAt(index)
            }
        }
    }
}
