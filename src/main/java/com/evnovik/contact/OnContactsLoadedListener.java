/*
 * Callback that receives the contacts read from the device address book.
 */
package com.evnovik.contact;

import com.evnovik.im.core.model.ContactPersonVersionModel;

import java.util.List;

public interface OnContactsLoadedListener {
  void onContactsLoaded(List<ContactPersonVersionModel> userList);
}
