/*
 * The three setter methods share names with the TextWatcher overrides but take one lambda each.
 * Inside the block, afterTextChanged { } stores the lambda, and the framework later calls the
 * override. Calling a setter again replaces its lambda.
 */
package com.evnovik.im.common.ext

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher filled in by the textWatcher { } block: each callback set there runs, the others
 * do nothing.
 */
class KtxTextWatcher : TextWatcher {
    private var before: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var changed: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var after: ((Editable?) -> Unit)? = null

    fun beforeTextChanged(block: (CharSequence?, Int, Int, Int) -> Unit) {
        before = block
    }

    fun onTextChanged(block: (CharSequence?, Int, Int, Int) -> Unit) {
        changed = block
    }

    fun afterTextChanged(block: (Editable?) -> Unit) {
        after = block
    }

    /**
     * Here the parameter after shadows the field of that name, while before still means the field.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        before?.invoke(s, start, count, after)
    }

    /**
     * Here the parameter before shadows the field of that name, and only the changed field is
     * invoked.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        changed?.invoke(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {
        after?.invoke(s)
    }
}
