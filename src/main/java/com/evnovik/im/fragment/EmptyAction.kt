/*
 * Function object with no effect, for callers that need a no-argument action.
 */
package com.evnovik.im.fragment

internal object EmptyAction: () -> Unit {
    override fun invoke() {
    }
}
