/*
 * Builds a folder tree in memory from S3 object summaries. insert walks a list of key components,
 * reuses or creates folder nodes, and attaches each summary to the node its last component names.
 * lastModified and totalSize aggregate recursively over the folders and files lists, find searches
 * depth-first, and a trailing slash on a path marks a folder.
 */
package sftp.aws.s3

import com.amazonaws.services.s3.model.S3ObjectSummary
import java.util.Date

class S3TreeNode(val name: String, val path: String) {
    /**
     * Set only on nodes built for an actual key, including folder markers; intermediate folders
     * keep null.
     */
    var summary: S3ObjectSummary? = null
        private set

    private val folders = ArrayList<S3TreeNode>()
    private val files = ArrayList<S3TreeNode>()

    fun insert(basePath: String, components: MutableList<String>, summary: S3ObjectSummary) {
        if (components.isEmpty()) {
            return
        }
        // Empty components are dropped by mutating the given list, and subList views share it with
        // the caller; a list holding only empty strings stores the summary on this node.
        while (components[0] == "") {
            if (components.size <= 1) {
                this.summary = summary
                return
            }
            components.removeAt(0)
        }

        val name = components[0]

        // From the root, key "docs/a.txt" gives folder "docs/" and then file "docs/a.txt"; a key
        // ending in a slash makes a folder instead.
        if (components.size == 1 && !summary.key.endsWith("/")) {
            val node = S3TreeNode(name, "$basePath$name")
            node.summary = summary
            files.add(node)
            return
        }

        if (components.size == 1 && summary.key.endsWith("/")) {
            val node = S3TreeNode(name, "$basePath$name/")
            node.summary = summary
            folders.add(node)
            return
        }

        val node = S3TreeNode(name, "$basePath$name/")
        // equals compares path and name, so an existing folder, including a marker, is reused and
        // this node serves only as a probe.
        val i = folders.indexOf(node)
        if (i == -1) {
            folders.add(node)
            val subList = components.subList(1, components.size)
            node.insert(node.path, subList, summary)
        } else {
            val subList = components.subList(1, components.size)
            folders[i].insert(node.path, subList, summary)
        }
    }

    /**
     * A node's own date wins; otherwise this is the newest date among its descendants, or null if
     * none has one.
     */
    val lastModified: Date?
        get() {
            var modified: Date? = null
            if (summary != null) {
                modified = summary!!.lastModified
            } else {
                for (node in files) {
                    if (modified == null) {
                        modified = node.lastModified
                    } else {
                        val d = node.lastModified
                        if (d != null && d.after(modified)) {
                            modified = d
                        }
                    }
                }
                for (node in folders) {
                    if (modified == null) {
                        modified = node.lastModified
                    } else {
                        val d = node.lastModified
                        if (d != null && d.after(modified)) {
                            modified = d
                        }
                    }
                }
            }
            return modified
        }

    val totalSize: Long
        get() {
            var total: Long = 0
            if (summary != null) {
                total += summary!!.size
            }
            for (node in files) {
                total += node.totalSize
            }
            for (node in folders) {
                total += node.totalSize
            }
            return total
        }


    /**
     * A leading slash is stripped from this node's path only, and folders are searched before
     * files.
     */
    fun find(path: String): S3TreeNode? {
        var current = this.path
        if (current.startsWith("/")) current = current.substring(1)
        if (current == path) {
            return this
        }
        var res: S3TreeNode? = null

        for (node in folders) {
            res = node.find(path)
            if (res != null) break
        }

        if (res == null) {
            for (node in files) {
                res = node.find(path)
                if (res != null) break
            }
        }

        return res
    }

    val children: List<S3TreeNode>
        get() {
            val all = ArrayList<S3TreeNode>()
            all.addAll(folders)
            all.addAll(files)
            return all
        }

    val isDirectory: Boolean
        get() = path.endsWith("/")

    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?): Boolean {
        val node = other as S3TreeNode?
        return node != null && path == node.path && name == node.name
    }

    /**
     * Hashing by path alone agrees with equals, which also requires equal paths.
     */
    override fun hashCode(): Int {
        return path.hashCode()
    }

}
