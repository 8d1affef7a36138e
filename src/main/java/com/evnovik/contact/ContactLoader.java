/*
 * Reads the device address book through the content resolver and builds one model per contact,
 * holding its id, display name and first phone number reduced to digits. run does its work once
 * per instance. It then fills in versions from raw contacts and hands the finished list to the
 * listener.
 */
package com.evnovik.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evnovik.im.common.context.AppContextWrapper;
import com.evnovik.im.core.model.ContactPersonVersionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ContactLoader implements Runnable {

  private OnContactsLoadedListener listener;
  private ContentResolver resolver ;

  /**
   * Set on the first run and never cleared, so a second run on the same instance returns at once.
   */
  public boolean started = false;


  public ContactLoader(OnContactsLoadedListener listener) {
    this.listener = listener;
    resolver = AppContextWrapper.Companion.getBaseContext().getContentResolver();
  }

  /**
   * 获取version
   */

  public void updateVersions(List<ContactPersonVersionModel> models){
    if(models.isEmpty()){
      return;
    }
    final String[] PROJECTION = {ContactsContract.RawContacts.SORT_KEY_PRIMARY,
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.VERSION,
            ContactsContract.RawContacts.CONTACT_ID
    };
    Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION,
            ContactsContract.RawContacts.DELETED + "==0 and 1==" + ContactsContract.RawContacts.DIRTY,
            null, PROJECTION[0] + " COLLATE LOCALIZED asc");
    try {
      while (cursor.moveToNext()) {
        if (cursor.isNull(0)) { continue; }
        if (cursor.isNull(1)) { continue; }
        String userId = cursor.getString(1);
        String contactId = cursor.getString(3);
        String version = cursor.getString(2);
        for (ContactPersonVersionModel model : models) {
          if(model.getId()==Long.parseLong(contactId)){
            model.setVersion(Integer.valueOf(version));
          }
        }

      }
    } finally {
      cursor.close();
    }
  }

  @Override
  public void run() {
    if (started) { return; }
    started = true;
    Uri phoneUri = ContactsContract.Contacts.CONTENT_URI;
    String[] projection = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER
    };
    List<ContactPersonVersionModel> users = new ArrayList<>();
    Cursor cursor = resolver.query(phoneUri, projection, null, null, null);
    while (cursor != null && cursor.moveToNext()) {
      ContactPersonVersionModel user = new ContactPersonVersionModel();
      String name = cursor.getString(1);
      String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
      Uri dataUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
      String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;
      // A separate query for each contact collects all of its numbers, but only the first becomes
      // the model's phone. A contact with no number gets no phone set.
      Cursor phoneCursor = resolver.query(dataUri, null, where, null, null);
      List<String> phoneList = new ArrayList<>();
      while (phoneCursor.moveToNext()) {
        String phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        phoneList.add(phone);
      }
      user.setName(name);
      user.setId(Long.parseLong(contactId));
      if(!phoneList.isEmpty()){
        user.setPhone(normalizePhone(phoneList.get(0)));
      }
      phoneCursor.close();
      users.add(user);
    }
    // Versions are filled in before the listener sees the list. The listener runs on whatever
    // thread called run.
    updateVersions(users);
    if (listener != null) {
      listener.onContactsLoaded(users);
    }
    if (cursor != null) {
      cursor.close();
    }
  }


  /**
   * Strips every non-digit, so "+86 138-0000" becomes "861380000"; after that, trim has nothing
   * left to remove.
   */
  public String normalizePhone(String phone) throws PatternSyntaxException{
    Pattern pattern = Pattern.compile("[^0-9]");
    return pattern.matcher(phone).replaceAll("").trim();
  }
}
