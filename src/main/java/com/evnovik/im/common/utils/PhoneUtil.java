/*
 * Queries the contacts provider's phone rows on a new background thread, sorted by display name,
 * and posts the results to the main looper through a Handler. Each row becomes a PhoneDto whose
 * number has its whitespace and dashes removed. A RuntimeException during the query is logged, and
 * the list gathered so far is still delivered.
 */
package com.evnovik.im.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.evnovik.im.core.model.PhoneDto;

import java.util.ArrayList;

/**
 * Reads the phone numbers of the device's contacts (needs the contacts permission) off the main
 * thread; each contact is reported as found, then the whole list, on the main thread.
 */
public class PhoneUtil {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public PhoneUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public void getPhone(final CallBackListener listener) {
        new Thread(() -> {
            ArrayList<PhoneDto> list = new ArrayList<>();
            String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    columns, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
                while (cursor != null && cursor.moveToNext()) {
                    PhoneDto phone = new PhoneDto();
                    phone.setName(cursor.getString(0));
                    String number = cursor.getString(1);
                    // For example, "555 012-3456" becomes "5550123456"; a null number stays null.
                    phone.setTelPhone(number == null ? null : number.replaceAll("[\\s-]", ""));
                    list.add(phone);
                    // Each row is posted as soon as it is read, so item callbacks reach the main
                    // thread in sort order, all ahead of onSuccess.
                    main.post(() -> listener.onItemSuccess(phone));
                }
            } catch (RuntimeException e) {
                LogUtils.e("PhoneUtil", String.valueOf(e));
            }
            // Runs after the try-with-resources has closed the cursor, so onSuccess still comes
            // after a logged failure, with an empty or partial list.
            main.post(() -> listener.onSuccess(list));
        }).start();
    }

    public interface CallBackListener {
        void onSuccess(ArrayList<PhoneDto> phoneList);

        void onItemSuccess(PhoneDto phone);
    }
}
