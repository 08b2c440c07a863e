package kotlinx.coroutines

import kotlinx.coroutines.internal.i_2
import kotlinx.coroutines.internal.k_2

class NodeList : i_2(), j1 {
  override fun c():Boolean = true
  override fun d():NodeList = this
  /**
   * This renders "List{state}[...]", listing only the v1 nodes, separated by commas.
   */
  fun getString(state:String):String {
    val sb = StringBuilder()
    sb.append("List{")
    sb.append(state)
    sb.append("}[")
    var first = true
    // walk the circular list until it comes back to this head
    var node = a() as k_2
    while (node != this) {
      if (node is v1) {
        if (first) first = false else sb.append(", ")
        sb.append(node)
      }
      node = node.b()
    }
    sb.append("]")
    return sb.toString()
  }
  /**
   * The detailed listing is built only when k0.c() is true.
   */
  override fun toString():String =
    if (k0.c()) getString("Active") else super.toString()
}
