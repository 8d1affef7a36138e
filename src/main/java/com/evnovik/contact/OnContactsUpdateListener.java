/*
 * Callback that receives a contact list after it is saved or filtered.
 */
package com.evnovik.contact;

import com.evnovik.im.core.model.ContactPersonVersionModel;

import java.util.List;

public interface OnContactsUpdateListener {
  void onContactsUpdated(List<ContactPersonVersionModel> contacts);
}
