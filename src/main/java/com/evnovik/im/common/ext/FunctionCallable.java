package com.evnovik.im.common.ext;

import h.a0.c.a_2;

import java.util.concurrent.Callable;

// Adapts a no-argument function to a Callable.
final class FunctionCallable implements Callable {
   private final a_2 function;

   FunctionCallable(a_2 function) {
      this.function = function;
   }

   /**
    * Returns the function's result as is, null included.
    */
   @Override
   public final Object call() {
      return this.function.invoke();
   }
}
