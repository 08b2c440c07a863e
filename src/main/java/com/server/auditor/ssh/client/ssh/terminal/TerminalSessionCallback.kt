/*
 * Links a terminal's autocompleter to the activity's completion popup. When the completer reports
 * items, onCompletionChanged posts CompletionListUpdater to the visible terminal view; it fills
 * the shared completion list, gives the renderer the cursor position and shows the popup. An empty
 * result or a clear posts TerminalResetTask, which empties the list and hides the popup. Choosing
 * an item either types the rest of the word, or erases the query and types a snippet, and then
 * resets the completer. lastInput, cursorStart and cursorEnd hold what a selection did until the
 * next clear, when they go to analytics if the popup was showing.
 */
package com.server.auditor.ssh.client.ssh.terminal

import com.valmenex.terminal.view.TerminalView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionAdapter
import com.server.auditor.ssh.client.utils.analytics.Analytics
import com.server.auditor.ssh.client.widget.ScrollableViewPager
import terminal.emulator.core.Key
import terminal.emulator.core.KeyCodes
import terminal.emulator.core.completion.AutoCompleter
import terminal.emulator.core.completion.CompletionItem
import terminal.emulator.core.completion.CursorPosition

class TerminalSessionCallback internal constructor(
    private val activity: TerminalActivity,
    private val fragment: TerminalEvents
) : AutoCompleter.Listener {

    /**
     * Set to "yes" by a word selection and sent, along with the cursor fields, when the completion
     * clears.
     */
    private var lastInput = ""
    private var cursorStart: Int? = null
    private var cursorEnd: Int? = null

    private fun newCompletionListener(query: String): CompletionAdapter.OnItemSelectedListener =
        CompletionSelectionListener(query)

    private fun createUpdateTask(item: CursorPosition): Runnable = CompletionListUpdater(item)

    override fun onCompletionCleared() {
        // No UI work is done once the activity is finishing.
        if (activity.isFinishing) {
            return
        }
        if (TerminalActivity.getCompletionPopup(activity).isShowing()) {
            // report how the shown completion was used
            Analytics.getInstance().sendCompletionEvent(lastInput, cursorStart, cursorEnd)
        }
        resetState()

        val terminalView = fragment.view?.findViewById<TerminalView>(R.id.terminalView)
        // Posting runs the reset through the view's message queue. When the fragment has no view,
        // nothing on screen is reset.
        terminalView?.post(TerminalResetTask(terminalView))
    }

    private fun resetState() {
        lastInput = ""
        cursorStart = null
        cursorEnd = null
    }

    override fun onCompletionChanged(item: CursorPosition) {
        if (item.getItems().isNotEmpty()) {
            // Updates go to the fragment of the page now shown, looked up through the pager
            // adapter, which may not be this callback's fragment. If that page is not
            // instantiated, nothing is posted.
            val viewPager = activity.findCachedViewById(ViewIds.terminal_view_pager) as ScrollableViewPager
            val adapter = TerminalActivity.getPagerAdapter(activity)
            val fragmentFromPagerAdapter =
                adapter.getFragment(viewPager.currentItem)
            val terminalView = fragmentFromPagerAdapter?.findCachedViewById(ViewIds.terminalView) as TerminalView?
            terminalView?.post(createUpdateTask(item))
        } else {
            onCompletionCleared()
        }
    }

    private inner class TerminalResetTask(private val view: TerminalView) : Runnable {

        override fun run() {
            TerminalActivity.getCompletionHolder(activity).getCompletionItems().clear()
            TerminalActivity.getCompletionAdapter(activity).refresh()
            TerminalActivity.getCompletionPopup(activity).dismiss()
            // Clears the position the renderer got from CompletionListUpdater, then asks for a
            // redraw.
            view.terminalSession?.getCompletionRenderer()?.setCursorPos(null)
            view.postInvalidate()
        }
    }

    private inner class CompletionListUpdater(private val options: CursorPosition) : Runnable {

        override fun run() {
            val autocompletion = options.getItems()
            val query = options.getQuery()
            TerminalActivity.getCompletionHolder(activity).getCompletionItems().clear()
            TerminalActivity.getCompletionHolder(activity).getCompletionItems().addAll(autocompletion)
            // Each update creates a new listener that captures this query, so a later selection
            // strips exactly the text that was typed at that time.
            TerminalActivity.getCompletionAdapter(activity).setOnItemSelectedListener(newCompletionListener(query))
            (fragment.findCachedViewById(ViewIds.terminalView) as TerminalView).terminalSession?.getCompletionRenderer()
                ?.setCursorPos(options)
            (fragment.findCachedViewById(ViewIds.terminalView) as TerminalView).postInvalidate()
            TerminalActivity.getCompletionAdapter(activity).setQueryLength(query.length)
            TerminalActivity.getCompletionAdapter(activity).refresh()
            // Shown last, after the list and the adapter are refreshed, and given the item count
            // and the terminal view.
            TerminalActivity.getCompletionPopup(activity)
                .show(autocompletion.size, fragment.findCachedViewById(ViewIds.terminalView) as TerminalView)
        }
    }

    private inner class CompletionSelectionListener(private val query: String) :
        CompletionAdapter.OnItemSelectedListener {

        override fun onItemSelected(index: Int) {
            val completionDBAdapter = App.getInstance().getCompletionDBAdapter()

            val item = TerminalActivity.getCompletionAdapter(activity).getItem(index)

            if (!item.isSnippet()) {
                val option = item.toString()
                // Only options that start with the query are completed. For query "gi" and option
                // "git", "t " is sent; otherwise nothing is typed, though the use counter is still
                // updated.
                val notMatchedSymbolIndex = option.indexOf(query)
                if (notMatchedSymbolIndex == 0) {
                    val option = option.substring(
                        notMatchedSymbolIndex + query.length,
                        option.length
                    ) + " "
                    val charArray = option.toCharArray()

                    (fragment.findCachedViewById(ViewIds.terminalView) as TerminalView).terminalSession?.sendChars(charArray)

                    // Send analytics for auto complete
                    lastInput = "yes"
                    cursorStart = query.length
                    // cursorEnd holds the selected item's index, not a cursor column.
                    cursorEnd = index
                }
                // The database update runs on a new thread, off the UI thread.
                Thread(CompletionUseCounterUpdater(item, completionDBAdapter)).start()
            } else {
                val snippet =
                    App.getInstance().getSnippetDBAdapter().getItemByLocalId(item.getSnippetId())
                // One backspace per query character erases the typed text. For query "ls" and
                // snippet "ls -la", two backspaces are sent, then "ls -la ".
                val forwardDeletesQty = query.length
                // delete all query symbols
                var fullAutoComplete: CharArray? = charArrayOf()
                for (i in 0 until forwardDeletesQty) {
                    fullAutoComplete = org.apache.commons.lang3.ArrayUtils.addAll(
                        fullAutoComplete,
                        *KeyCodes.toChars(Key.Key_BackSpace).clone()
                    )
                }
                // add snippet to the empty query
                val snippetInString = snippet.expression + " "
                fullAutoComplete =
                    org.apache.commons.lang3.ArrayUtils.addAll(
                        fullAutoComplete,
                        *snippetInString.toCharArray().clone()
                    )

                (fragment.findCachedViewById(ViewIds.terminalView) as TerminalView).terminalSession?.sendChars(
                    fullAutoComplete)
            }

            (fragment.findCachedViewById(ViewIds.terminalView) as TerminalView).terminalSession?.getAutoCompleter()?.reset()
        }

        /**
         * Increments the item's use counter and stamps the update time. Items without an id, or
         * not found in the database, are left alone.
         */
        private inner class CompletionUseCounterUpdater(
            private val item: CompletionItem,
            private val adapter: CompletionDBAdapter
        ) : Runnable {

            override fun run() {
                if (item.getId() != null) {
                    val id = item.getId()!!
                    adapter.getItemById(id)?.let {
                        it.useCounter = it.useCounter + 1
                        it.updated = System.currentTimeMillis()
                        adapter.editItemById(id, it.toContentValues())
                    }
                }
            }

        }
    }

}
