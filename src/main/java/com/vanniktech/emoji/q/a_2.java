/*
 * Single callback that receives a View.
 */
package com.vanniktech.emoji.q;

import android.view.View;

public interface a_2 {
    void a(View view);
}
