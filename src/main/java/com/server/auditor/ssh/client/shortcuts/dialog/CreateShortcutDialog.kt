/*
 * Builds a four-key shortcut from a grid of keys and stores it in the shortcuts database. Taps
 * that ShortcutKeysAdapter forwards append keys to selectedKeys and fill the four slot views in
 * order. Backspace clears the last filled slot, and the save button stays dimmed until four
 * non-empty keys are chosen. Saving writes a model ordered before the existing rows and flags the
 * activity-scoped ShortcutsViewModel, then closes by dismissing on tablets or popping the back
 * stack elsewhere. keyboardHelper is attached in onViewCreated and detached in onDestroyView.
 */
package com.server.auditor.ssh.client.shortcuts.dialog

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.app.Dialog
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel
import com.server.auditor.ssh.client.shortcuts.KeyboardLayoutHelper
import com.server.auditor.ssh.client.onboarding.OnboardingActivity
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyViewStyler

class CreateShortcutDialog : DialogFragment() {
    private lateinit var keysAdapter: ShortcutKeysAdapter
    private val dbAdapter = App.getInstance().getShortcutsTrainDBAdapter()
    /**
     * Chosen keys in tap order, where entry i is drawn in keyViews[i]; onTap keeps it at four
     * entries at most and rejects repeats.
     */
    private val selectedKeys = ArrayList<String>(4)
    /**
     * Toast showing a long-pressed key's name; it is cancelled on every tap or long press, so at
     * most one stays on screen.
     */
    private var toast: Toast? = null
    private lateinit var viewModel: ShortcutsViewModel
    private lateinit var keyboardHelper: KeyboardLayoutHelper
    /**
     * The four slot views that show the chosen keys; filled in onViewCreated.
     */
    private lateinit var keyViews: Array<KeyTextView>

    /**
     * Exactly four keys, none of them empty; three keys, or four with one empty string, give
     * false.
     */
    private fun isInputValid(): Boolean {
        if (selectedKeys.size != 4) return false
        return selectedKeys.all { it.isNotEmpty() }
    }

    /**
     * Tablets close the fragment as a dialog; other devices pop the parent fragment manager's back
     * stack.
     */
    private fun dismissOrPopBackStack() {
        val isTablet = resources.getBoolean(R.bool.isTablet)
        if (isTablet) {
            dismiss()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    private fun setupKeyboardAdapter() {
        // A new key goes into slot selectedKeys.size - 1 after it is added, so the second key
        // lands in keyViews[1] with position 2. A repeated key only shows a toast, a fifth key is
        // ignored, and the save button is refreshed either way.
        val onTap: (String) -> Unit = { key ->
            toast?.cancel()
            if (!selectedKeys.contains(key)) {
                if (selectedKeys.size < 4) {
                    selectedKeys.add(key)
                    KeyViewStyler.applyTheme("Non Terminal Light", keyViews[selectedKeys.size - 1])
                    KeyViewStyler.bindKey("Non Terminal Light", keyViews[selectedKeys.size - 1], key, selectedKeys.size, true)
                }
            } else {
                Toast.makeText(activity, R.string.shortcut_already_in_group, Toast.LENGTH_SHORT)
                    .show()
            }
            refreshSaveButton()
        }
        // Shows the key's name in a toast placed above the pressed view; positioning is skipped
        // when there is no activity.
        val onLong: (View, String) -> Unit = { view, key ->
            toast?.cancel()
            toast = Toast.makeText(
                view.context, key, Toast.LENGTH_SHORT
            )
            activity?.let { anAc ->
                toast?.let { toast ->
                    positionToast(toast, view, anAc.window)
                }
            }
            toast?.show()

        }
        // Locked keys open onboarding for a result with request code 116; the key itself is not
        // used.
        val onLockedTap: (String) -> Unit = {
            activity?.let {
                OnboardingActivity.startForResult(it, 116)
            }
        }
        // Keys are loaded before the adapter is set, so the grid has items on its first layout;
        // view!! relies on this running from onViewCreated.
        keysAdapter = ShortcutKeysAdapter(onKeyTap = onTap, onKeyLongPress = onLong, onLockedKeyTap = onLockedTap)
        keysAdapter.reloadKeys()
        view!!.findViewById<RecyclerView>(ViewIds.grid_view_keys).adapter = keysAdapter
    }

    private fun saveShortcut(): Boolean {
        if (!isInputValid()) return false
        // New shortcuts are placed before all existing ones
        val newOrder = (dbAdapter.minOrder - 100.0)
        val dbModel = ShortcutsTrainDBModel(selectedKeys.toTypedArray(), newOrder)
        dbAdapter.add(dbModel)
        // Tells observers of the shared view model that a row was added.
        viewModel.getShortcutAdded().setValue(true)
        return true
    }

    private fun refreshSaveButton() {
        // Only the opacity changes: 1 when input is valid, 0.5 otherwise; the save click still
        // runs and rechecks the input itself.
        val saveShortcutsView = view?.findViewById<ImageView>(ViewIds.save)!!

        if (isInputValid())
            saveShortcutsView.setAlpha(1f)
        else
            saveShortcutsView.setAlpha(0.5f)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature must be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.create_shortcuts_dialog_fullscreen, container, false)
        // Phones fit the layout to the system windows; tablets do not.
        view.fitsSystemWindows = !resources.getBoolean(R.bool.isTablet)
        return view
    }

    override fun onDestroyView() {
        // The helper is detached while the grid view still exists, before the base class tears the
        // view down.
        keyboardHelper.detach()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding the list and redrawing every cell picks up the current pro-mode and
        // extended-shortcuts preferences, which the adapter reads on reload and on bind.
        keysAdapter.reloadKeys()
        keysAdapter.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        // With no dialog or window, no window changes are made.
        val dialogRef = dialog ?: return
        val window = dialogRef.window ?: return
        val windowWidth = ViewGroup.LayoutParams.MATCH_PARENT
        val windowHeight = ViewGroup.LayoutParams.MATCH_PARENT
        // Full-screen window on a transparent background; the decor padding then forms margins,
        // one dimension for left, right and bottom and another for the top.
        window.setLayout(windowWidth, windowHeight)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val horizontalAdjustment = resources.getDimension(R.dimen.create_shortcut_dialog_paddings).toInt()
        val topAdjustment = resources.getDimension(R.dimen.create_shortcut_dialog_padding_top).toInt()
        val decorView = window.decorView
        decorView.setPadding(horizontalAdjustment, topAdjustment, horizontalAdjustment, horizontalAdjustment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            // Scoped to the activity, so other fragments of the same activity share this instance.
            viewModel = ViewModelProvider(it).get(ShortcutsViewModel::class.java)
        }

        // The adapter's callbacks read keyViews, which is assigned right below; no tap can reach
        // them before onViewCreated returns.
        setupKeyboardAdapter()
        keyViews = arrayOf(
            view.findViewById(ViewIds.key_edit1),
            view.findViewById(ViewIds.key_edit2),
            view.findViewById(ViewIds.key_edit3),
            view.findViewById(ViewIds.key_edit4)
        )
        // Every slot starts empty in the Initial state.
        for (i in keyViews) {
            i.setState(KeyTextView.State.Initial)
        }

        val backspace = view.findViewById<View>(R.id.key_backspace) as TextView
        KeyViewStyler.applyTheme("Non Terminal Light", backspace )

        // Keyboard theme 0 uses the black backspace icon; any other value uses the light one.
        if (AppPreferences.getInstance().getKeyboardTheme() == 0) KeyViewStyler.setKeyIcon(backspace, R.drawable.ic_backspace_black) else KeyViewStyler.setKeyIcon(backspace, R.drawable.ic_backspace_light)
        backspace.setOnClickListener{
            // Clears the last filled slot, binding an empty key with the current count as its
            // position, then drops the last key; with no keys it does nothing.
            if (selectedKeys.size > 0) {
                KeyViewStyler.applyTheme("Non Terminal Light", keyViews[selectedKeys.size - 1])
                KeyViewStyler.bindKey("Non Terminal Light", keyViews[selectedKeys.size - 1], "", selectedKeys.size, false)
                selectedKeys.removeAt(selectedKeys.size -1)
                refreshSaveButton()

            }
        }

        view.findViewById<View?>(R.id.cancel)?.setOnClickListener {
            dismissOrPopBackStack()
        }

        // A valid selection is saved and the screen closes; otherwise a toast reports the error
        // and the screen stays open.
        view.findViewById<ImageView>(ViewIds.save).setOnClickListener {
            if (saveShortcut())
                dismissOrPopBackStack()
            else
                Toast.makeText(context, R.string.shortcuts_edit_empty_error_toast,
                    Toast.LENGTH_SHORT).show()
        }

        // Starts dimmed, since nothing is selected yet.
        refreshSaveButton()

        keyboardHelper = KeyboardLayoutHelper().apply {
            // The value passed is the key column width in pixels, whatever the local name
            // suggests.
            val layoutDirection =requireActivity().resources.getDimensionPixelSize(R.dimen.key_column_width)
            attach(
                activity,
                view.findViewById(ViewIds.grid_view_keys),
                layoutDirection
            )
        }


    }

    // Places the toast horizontally centered just above the given view
    private fun positionToast(toast: Toast, v: View, window: Window) {
        // The view's window position is shifted into the visible frame, and the toast is measured
        // unconstrained at display size. A view at x 200 and width 100 with a 60-pixel-wide toast
        // gives x offset 200 + (100 - 60) / 2 = 220. With the view at y 500, a toast height of 80
        // and density 2, the y offset is 500 - 80 - 20 = 400.
        val r = Rect()
        window.decorView.getWindowVisibleDisplayFrame(r)
        val location = IntArray(2)
        v.getLocationInWindow(location)
        val x = location[0] - r.left
        val y = location[1] - r.top
        val metrics =
            DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)
        val widthSpec =
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED)
        val heightSpec =
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED)
        // Without a toast view nothing can be measured, so the default placement is kept.
        val toastView = toast.view ?: return
        toastView.measure(widthSpec, heightSpec)
        val width = toastView.measuredWidth
        val height = toastView.measuredHeight
        toast.setGravity(
            Gravity.TOP or Gravity.START,
            x + (v.width - width) / 2,
            (y - height - 10 * metrics.density).toInt()
        )
    }

}
