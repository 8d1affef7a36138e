/*
 * A Kotlin zero-argument function object that builds a BackUpRepository over a new single-thread
 * executor each time it is invoked. Passed to LazyKt.lazy, it runs once per lazy holder, so each
 * BackUpSelectViewModel gets its own executor.
 */
package com.evnovik.im.viewmodel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RepositoryProvider extends Lambda<BackUpRepository> implements Function0<BackUpRepository> {
   public static final RepositoryProvider INSTANCE;

   public final BackUpRepository invoke() {
      ExecutorService service = Executors.newSingleThreadExecutor();
      Intrinsics.checkExpressionValueIsNotNull(service, "Executors.newSingleThreadExecutor()");
      return new BackUpRepository(service);
   }

   RepositoryProvider() {
      super(0);
   }

   static {
      RepositoryProvider provider = new RepositoryProvider();
      INSTANCE = provider;
   }
}
