package com.evnovik.im.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evnovik.im.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet with a header (title and a search button, hidden until a sheet shows it) above the
 * sheet's own layout. Once the view exists, initView and then initSearch run.
 */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {
    protected lateinit var title: TextView
    protected lateinit var searchBtn: ImageView

    abstract fun getLayoutId(): Int

    abstract fun initView()

    open fun initSearch() {}

    open fun closeSearch() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_base_bottom_sheet, container, false)
        title = root.findViewById(R.id.tvSheetTitle)
        searchBtn = root.findViewById(R.id.ivSearch)
        inflater.inflate(getLayoutId(), root.findViewById<FrameLayout>(R.id.flSheetContent), true)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initSearch()
    }
}
