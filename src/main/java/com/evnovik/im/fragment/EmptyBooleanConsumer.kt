/*
 * RxJava consumer that ignores every Boolean it receives, null included.
 */
package com.evnovik.im.fragment

import io.reactivex.functions.Consumer

internal object EmptyBooleanConsumer: Consumer<Boolean> {

    override fun accept(t: Boolean?) {
    }
}
