/*
 * Lets code expecting a Callable run a Kotlin no-argument function; each call invokes it once and
 * returns its result.
 */
package com.evnovik.im.common.ext;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.Callable;

// Adapts a no-argument function to a Callable.
final class FunctionCallable implements Callable {
   private final Function0 function;

   FunctionCallable(Function0 function) {
      this.function = function;
   }

   @Override
   public final Object call() {
      return this.function.invoke();
   }
}
