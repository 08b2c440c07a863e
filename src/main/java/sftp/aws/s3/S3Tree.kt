package sftp.aws.s3

import com.amazonaws.services.s3.model.S3ObjectSummary

/** The keys of a bucket as a tree of folders and files; keys carry no leading slash. */
class S3Tree {
    val root = S3TreeNode("", "")

    fun isEmpty(): Boolean = root.children.isEmpty()

    fun add(key: String, summary: S3ObjectSummary) {
        root.insert("", key.split("/").toMutableList(), summary)
    }
}
