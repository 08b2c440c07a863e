/*
 * Shows the entries of items as bucket cards, reading each name from the wrapper's S3 connection.
 * The owner fills the public items list and notifies the adapter itself. A tap passes the current
 * position and the holder to the listener.
 */
package com.server.auditor.ssh.client.aws.bucketimport

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder
import com.server.auditor.ssh.client.models.HostBucketWrapper

/** The grid of S3 buckets: one card per bucket with its name; taps go to the listener. */
class BucketsAdapter(private val listener: ContextualMenuListener) :
    RecyclerView.Adapter<BucketsAdapter.BucketViewHolder>() {

    /**
     * Typed Any, but each entry must be a BucketItem, because onBindViewHolder casts it and throws
     * otherwise.
     */
    val items: MutableList<Any> = mutableListOf()

    class BucketItem(val wrapper: HostBucketWrapper)

    class BucketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), HostItemHolder {
        val name: TextView = itemView.findViewById(R.id.bucket_name)

        // Empty because a bucket card does not flip, but the holder is still the HostItemHolder
        // the listener receives.
        override fun onFlip(flipped: Boolean, duration: Long) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BucketViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bucket_item, parent, false)
        val holder = BucketViewHolder(view)
        view.setOnClickListener {
            // Read at tap time, not creation, since holders are reused; NO_POSITION, as for an
            // item just removed, is skipped.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position, holder)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: BucketViewHolder, position: Int) {
        holder.name.text = (items[position] as BucketItem).wrapper.s3Connection.bucket.name
    }

    override fun getItemCount(): Int = items.size
}
