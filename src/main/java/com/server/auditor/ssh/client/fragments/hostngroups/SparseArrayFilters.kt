@file:JvmName("SparseArrayFilterExtensions")

package com.server.auditor.ssh.client.fragments.hostngroups

import android.util.LongSparseArray

/**
 * SparseArrayFiltersKt.filterValues as the Kotlin extension its Kotlin callers use.
 */
@Suppress("UNCHECKED_CAST")
fun <T> LongSparseArray<T>.filterValues(predicate: (T) -> Boolean): List<T> =
    SparseArrayFiltersKt.filterValues(this, predicate) as List<T>
