package kotlinx.coroutines

import kotlinx.coroutines.internal.LockFreeLinkedListHead
import kotlinx.coroutines.internal.LockFreeLinkedListNode

class NodeList : LockFreeLinkedListHead(), Incomplete {
  override val isActive:Boolean get() = true
  override val list:NodeList get() = this
  /**
   * This renders "List{state}[...]", listing only the JobNode nodes, separated by commas.
   */
  fun getString(state:String):String {
    val sb = StringBuilder()
    sb.append("List{")
    sb.append(state)
    sb.append("}[")
    var first = true
    // walk the circular list until it comes back to this head
    var node = next as LockFreeLinkedListNode
    while (node != this) {
      if (node is JobNode) {
        if (first) first = false else sb.append(", ")
        sb.append(node)
      }
      node = node.nextNode
    }
    sb.append("]")
    return sb.toString()
  }
  /**
   * The detailed listing is built only when DEBUG is true.
   */
  override fun toString():String =
    if (DEBUG) getString("Active") else super.toString()
}
