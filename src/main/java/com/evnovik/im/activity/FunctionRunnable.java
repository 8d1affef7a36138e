/*
 * Wraps a Kotlin Function0 as a Runnable; run calls the block and drops its result.
 */
package com.evnovik.im.activity;

import kotlin.jvm.functions.Function0;

final class FunctionRunnable implements Runnable {
   
   @Override
   public final void run() {
      block.invoke();
   }

   private final Function0 block;

    FunctionRunnable( Function0 block) {
      this.block = block;
   }
}
