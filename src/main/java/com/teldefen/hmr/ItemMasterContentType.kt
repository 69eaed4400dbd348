/*
 * A function object that returns null for whatever argument it receives.
 */
package com.teldefen.hmr

object ItemMasterContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
