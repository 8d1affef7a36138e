/*
 * Publishes two launcher shortcuts, one for the QR code and one for scanning. Each opens
 * IndexActivity with a type extra that identifies the shortcut used.
 */
package com.evnovik.im.utils;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.evnovik.im.R;
import com.evnovik.im.activity.IndexActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class ShortcutsManager {

    public static final ShortcutsManager INSTANCE = new ShortcutsManager();

    public static final int TYPE_QR_CODE = 1;

    public static final int TYPE_SCAN = 2;

    public static final String SHORTCUT_TYPE = "type";

    private ShortcutsManager() {
    }

    /**
     * The loop walks the labels and reads the icon and type at the same index, so the three lists
     * must stay the same length and order. Each shortcut id is its type as a string, and the extra
     * key "type" equals SHORTCUT_TYPE. For example, index 1 builds id "2" with the scan label, the
     * scan icon and extra type 2.
     */
    public static void initShortcuts(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        ArrayList shortcuts;
        shortcuts = new ArrayList();


        Iterable<String> shortLabels = CollectionsKt.listOf(new String[]{context.getString(R.string.qrcode), context.getString(R.string.scan_it)});

        ArrayList<Integer> iconArrays = CollectionsKt.arrayListOf(Integer.valueOf(R.drawable.shortcuts_qrcode), Integer.valueOf(R.drawable.shortcuts_scan));

        ArrayList<Integer> typeArrays = CollectionsKt.arrayListOf(Integer.valueOf(TYPE_QR_CODE), Integer.valueOf(TYPE_SCAN));

        int index = 0;

        for (Iterator<String> iterator = shortLabels.iterator(); iterator.hasNext(); ++index) {
            Object item = iterator.next();

            // Guards against an index that has wrapped past Integer.MAX_VALUE, which two labels
            // cannot reach.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }

            String label = (String) item;
            ShortcutInfoCompat shortcut = (new ShortcutInfoCompat.Builder(context, String.valueOf(typeArrays.get(index)))).setShortLabel((CharSequence) label).setIcon(IconCompat.createWithResource(context, iconArrays.get(index).intValue())).setIntent((new Intent(context, IndexActivity.class)).putExtra("type", typeArrays.get(index).intValue()).setAction("android.intent.action.VIEW")).build();
            shortcuts.add(shortcut);
        }

        ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts);
    }
}
