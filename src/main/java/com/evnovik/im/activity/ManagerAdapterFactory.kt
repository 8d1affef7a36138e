/*
 * Creates a new ManagerGroupAdapter on each invoke, serving as a lazy initializer.
 */
package com.evnovik.im.activity

/**
 * create adapter
 */
object ManagerAdapterFactory : () -> ManagerGroupAdapter {

    override fun invoke(): ManagerGroupAdapter {
        return ManagerGroupAdapter()
    }

}
