/*
 * Shows the S3 buckets for credentials held in an activity-scoped AwsCredentialsViewModel, through
 * a fragment-scoped BucketsViewModel that reports results to the listener methods here. onCreate
 * wires both models, onCreateView and onViewCreated build the grid, empty view and
 * swipe-to-refresh, and onResume starts a load whenever all three credential values are present.
 * The listener callbacks replace the adapter contents, toggle the empty hint and stop the refresh
 * spinner. Tapping a bucket passes its wrapper to the HostBucketCallback given to newInstance. The
 * forget menu item clears the credentials and swaps this screen for the import fragment.
 */
package com.server.auditor.ssh.client.aws.bucketimport

import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout
import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder
import com.server.auditor.ssh.client.fragments.hostngroups.SpacingItemDecoration
import com.server.auditor.ssh.client.fragments.hostngroups.aws.buckets.HostBucketCallback
import com.server.auditor.ssh.client.helpers.EmptyViewHelper
import com.server.auditor.ssh.client.helpers.KeyboardLayoutHelper
import com.server.auditor.ssh.client.models.HostBucketWrapper

class AwsS3BucketsFragment : Fragment(),
    BucketsViewModel.BucketsViewModelListener,
    ContextualMenuListener {

    private val emptyLayoutId = R.layout.buckets_empty_layout

    /**
     * Set only through newInstance; while it is null, bucket taps do nothing.
     */
    private var hostBucketCallback: HostBucketCallback? = null
    private lateinit var credentialsModel: AwsCredentialsViewModel
    private lateinit var bucketsModel: BucketsViewModel

    private lateinit var adapter: BucketsAdapter

    /**
     * In this class the spinner started by a swipe is turned off only by onBucketsLoaded,
     * onBucketsEmpty or onNetworkUnreachable.
     */
    private val refreshListener = SwipeRefreshLayout.OnRefreshListener {
        bucketsModel.refresh()
    }

    private val emptyViewHelper = EmptyViewHelper()

    private val keyboardLayoutHelper = KeyboardLayoutHelper()

    companion object BucketsFragmentFactory {

        fun newInstance(callback: HostBucketCallback?): AwsS3BucketsFragment {
            val fragment = AwsS3BucketsFragment()
            fragment.hostBucketCallback = callback
            return fragment
        }
    }

    /**
     * Replaces this fragment in the parent's R.id.container and hands over the same callback, so a
     * bucket later chosen on the new path still reaches it.
     */
    private fun showSelectionFragment() {
        val fm = parentFragmentManager
        val tx = fm.beginTransaction()
        val fragment = AwsImportFragment.newInstance(hostBucketCallback)
        tx.replace(R.id.container, fragment)
        tx.commit()
    }

    /**
     * Needs the inflated view, so it runs from onViewCreated. It also creates the lateinit
     * adapter, which the listener callbacks and onItemClick read, so they must not run before it.
     */
    private fun setupRecyclerView() {
        val horizontalSpace = resources.getDimensionPixelSize(R.dimen.horizontal_space_grid)
        val verticalSpace = resources.getDimensionPixelSize(R.dimen.vertical_space_grid)
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view)
            .addItemDecoration(SpacingItemDecoration(horizontalSpace, verticalSpace))
        val padding = resources.getDimension(R.dimen.recycler_padding_right_left).toInt()
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view)
            .setPadding(padding, padding, padding, padding)
        adapter = BucketsAdapter(this)
        // Paired with detach in onDestroyView, so the helper is not left attached to a destroyed
        // view.
        keyboardLayoutHelper.attach(activity, requireView().findViewById(ViewIds.recycler_view))
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view)
            .itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view)
            .adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to this fragment, so the same instance is returned while the fragment lives; the
        // fragment registers itself to receive its results.
        bucketsModel =
            ViewModelProvider(this).get(BucketsViewModelImpl::class.java)
        bucketsModel.addListener(this)
        // Scoped to the activity, so credentials stored by other fragments of the same activity
        // are read here.
        activity?.let {
            credentialsModel =
                ViewModelProvider(it).get(AwsCredentialsViewModel::class.java)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.aws_import_menu, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.grid_view_layout, container, false)
        val contentView = inflater
            .inflate(R.layout.known_hosts_recycler_fragment,
                rootView.findViewById<FrameLayout>(R.id.content_frame))
        val emptyViewContainer =
            contentView.findViewById<ViewGroup>(R.id.empty_view_container)
        // The empty layout is inflated straight into its container, and the hint text is specific
        // to S3 buckets.
        if (emptyLayoutId != 0 && emptyViewContainer != null) {
            val emptyView = inflater.inflate(emptyLayoutId, emptyViewContainer)
            emptyViewHelper.setEmptyView(emptyView)
            emptyViewHelper.setHint(R.string.empty_hint_s3_buckets)
        }
        return rootView
    }

    override fun onDestroyView() {
        keyboardLayoutHelper.detach()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.forget_aws_credentials) {
            AwsCredentialsUtils.showForgetDialog(activity, DialogInterface.OnClickListener { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Clears the shared credentials first, then leaves for the import screen, because
                // without keys this screen has nothing to list.
                credentialsModel.forgetAll()
                showSelectionFragment()
            })
            true
        } else false
    }

    override fun onResume() {
        super.onResume()
        val access = credentialsModel.accessKey.value
        val secret = credentialsModel.secretKey.value
        val region = credentialsModel.region.value
        // A load starts on every resume, including a return from another screen; if any of the
        // three values is null, nothing loads and the spinner is left unchanged.
        if (access != null && secret != null && region != null) {
            bucketsModel.loadBuckets(access, secret, region)
            requireView().findViewById<MultiSwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
                .isRefreshing = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<MultiSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setColorSchemeResources(
            R.color.refresh_progress_1,
            R.color.refresh_progress_2,
            R.color.refresh_progress_3)
        requireView().findViewById<MultiSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setSwipeableChildren(R.id.recycler_view)
        requireView().findViewById<MultiSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener(refreshListener)
        setupRecyclerView()
    }

    override fun onLoadingStarted() {
        emptyViewHelper.updateEmptyView(false, null)
        requireView().findViewById<MultiSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = true
    }

    /**
     * The item list is rebuilt on each call, so repeated loads replace the shown buckets rather
     * than append to them. An empty list here still hides the hint; in this class, only
     * onBucketsEmpty shows it.
     */
    override fun onBucketsLoaded(list: List<HostBucketWrapper>) {
        adapter.items.clear()
        for (wrapper in list) {
            adapter.items.add(BucketsAdapter.BucketItem(wrapper))
        }
        adapter.notifyDataSetChanged()
        emptyViewHelper.updateEmptyView(false, null)
        requireView().findViewById<MultiSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * Items already shown stay in place; only a short toast appears and the spinner stops.
     */
    override fun onNetworkUnreachable() {
        Toast.makeText(context, R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
        requireView().findViewById<MultiSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * Clears the items before showing the hint, so buckets from an earlier load do not remain
     * under it.
     */
    override fun onBucketsEmpty() {
        adapter.items.clear()
        adapter.notifyDataSetChanged()
        emptyViewHelper.updateEmptyView(true, null)
        requireView().findViewById<MultiSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
    }

    override fun onItemLongClick(position: Int, holder: HostItemHolder): Boolean {
        //Empty Implementation
        return false
    }

    override fun onItemClick(position: Int, holder: HostItemHolder) {
        // position indexes adapter.items, which this class fills only with BucketItem entries, so
        // the cast holds for everything added here.
        hostBucketCallback?.onBucketSelected((adapter.items[position] as BucketsAdapter.BucketItem).wrapper)
    }

    /**
     * Check clicks are ignored on this screen.
     */
    override fun onItemCheckClick(position: Int, holder: HostItemHolder) {
    }

    override fun onItemContextMenu(position: Int, point: Point, holder: HostItemHolder): Boolean {
        //Empty Implementation
        return false
    }
}
