package com.teldefen.hmr

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every input, giving all list items one content type.
 */
object ItemMasterContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
