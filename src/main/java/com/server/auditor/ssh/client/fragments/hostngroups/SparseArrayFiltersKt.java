/*
 * Collects the values of a LongSparseArray that the predicate accepts, in index order, into a new
 * list. Keys are read but ignored, and an empty array yields an empty list.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class SparseArrayFiltersKt {
   public static final List filterValues(LongSparseArray array, Function1 predicate) {
      return collectMatchingValues(array, predicate);
   }

   private static final <T> List<T> collectMatchingValues(LongSparseArray<T> array, Function1<? super T, Boolean> predicate) {
      ArrayList<T> result = new ArrayList<>();
      int size = array.size();
      for (int i = 0; i < size; i++) {
         array.keyAt(i);
         T value = array.valueAt(i);
         if (predicate.invoke(value).booleanValue()) {
            result.add(value);
         }
      }
      return result;
   }
}
