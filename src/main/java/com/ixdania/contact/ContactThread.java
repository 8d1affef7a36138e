/*
 * Reads the device address book through a ContentResolver and turns each contact into a
 * ContactPersonVersionModel with id, display name and first phone number reduced to digits. After
 * that pass, getRawContacts fills in versions from raw contact rows. The finished list then goes
 * to QueryAllCallBack on whichever thread runs this Runnable.
 */
package com.ixdania.contact;

import com.evnovik.im.core.model.ContactPersonVersionModel;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evnovik.im.common.context.AppContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ContactThread implements Runnable{
    private QueryAllCallBack callBack;
    private ContentResolver mContentResolver;

    /**
     * Set on the first run and not cleared in this class, so each instance scans at most once and
     * later runs return at once.
     */
    public boolean isRunning=false;
    public ContactThread(ContentResolver mContentResolver,QueryAllCallBack callBack){
        this.callBack = callBack;
        this.mContentResolver = mContentResolver;


    }

    public ContactThread(Context context, QueryAllCallBack callBack){
        this.callBack = callBack;
        this.mContentResolver = context.getContentResolver();

    }

    /**
     * Uses the base context from AppContextWrapper when no resolver or context is passed in.
     */
    public ContactThread(QueryAllCallBack callBack){
        this.callBack = callBack;
        this.mContentResolver = AppContextWrapper.Companion.getBaseContext().getContentResolver();
    }


    @Override
    public void run() {
        if(isRunning){
            return;
        }
        isRunning=true;
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // Column order matters: the name is read by index 1, which is DISPLAY_NAME here.
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,

        };
        List<ContactPersonVersionModel> result = new ArrayList<>();
        String name;
        String contactId;
        Cursor cursor = mContentResolver.query(uri, projection, null, null, null);
        while(cursor!=null&&cursor.moveToNext()){
            ContactPersonVersionModel model = new ContactPersonVersionModel();
            name = cursor.getString(1);
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            //得到联系人ID
            Long Id = Long.valueOf(contactId);

            //得到联系人电话号码
            Cursor phones = mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
            List<String> phone = new ArrayList<>();
            // Every number of the contact is collected, but only the first one the query returns
            // is kept on the model.
            while (phones.moveToNext()) {
                String strPhoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                phone.add(strPhoneNumber);
            }

            //这里应该过滤+86/-和空格等特殊字符串。
            model.setName(name);
            model.setId(Id);
            // A contact with no phone row keeps a null phone, which CheckUtils later skips when
            // merging.
            if(!phone.isEmpty()){
                model.setPhone(StringFilter(phone.get(0)));
            }

            phones.close();
            result.add(model);
        }
        //刷新Version;
        getRawContacts(result);
        // The callback receives the list before the main cursor is closed, on this same thread.
        if(callBack !=null){
            callBack.getQueryAllData(result);
        }

        if (cursor != null){
            cursor.close();
        }
    }



    /**
     * Only raw contacts that are not deleted and are dirty are read, so a model with no such row
     * keeps its default version; when several raw contacts share a contact id, the last in
     * sort_key order wins.
     */
    public void getRawContacts(List<ContactPersonVersionModel> list){
        if(list.isEmpty()){
            return;
        }
        final String[] RAW_PROJECTION = new String[] {
                "sort_key",
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.CONTACT_ID
        };
        Cursor cursor = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, RAW_PROJECTION, ContactsContract.RawContacts.DELETED + "==0 and 1==" + ContactsContract.RawContacts.DIRTY,
                null,
                RAW_PROJECTION[0] + " COLLATE LOCALIZED asc");
        try{
            while (cursor.moveToNext()) {
                // Rows lacking a sort key or raw id are skipped; CONTACT_ID at index 3 is matched
                // against each model id, and VERSION at index 2 becomes that model's version.
                if (!cursor.isNull(0) && !cursor.isNull(1)) {
                    cursor.getString(1);
                    String raw_contact_id = cursor.getString(3);
                    String raw_version =  cursor.getString(2);
                    for(ContactPersonVersionModel model : list){
                        if(model.getId() == Long.parseLong(raw_contact_id)){
                            model.setVersion(Integer.valueOf(raw_version));
                        }
                    }
                }
            }
        }finally {
            cursor.close();
        }

    }

    /**
     * Strips every non-digit, so "+86 138-1234" becomes "861381234" and a country prefix stays on
     * as digits.
     */
    public String StringFilter(String str) throws PatternSyntaxException {
        // 清除掉所有非数字字符
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }
}
