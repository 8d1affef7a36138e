/*
 * A bare FrameLayout is the container, and TrendsTimeLineFragment is added to it as a child once.
 */
package com.evnovik.im.fragment.trends

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * The trends tab that IndexActivity declares: the timeline of the user and the friends (list type 0).
 */
class TrendsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The id lets the child transaction find the container.
        return FrameLayout(inflater.context).apply { id = com.rendara.bluebean.R.id.frame_layout }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores the timeline itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(com.rendara.bluebean.R.id.frame_layout, TrendsTimeLineFragment().apply { setListType(0) })
                .commit()
        }
    }
}
