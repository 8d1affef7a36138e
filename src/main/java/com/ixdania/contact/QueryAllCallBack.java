/*
 * Receives the full contact list read from the device by ContactThread.
 */
package com.ixdania.contact;

import com.evnovik.im.core.model.ContactPersonVersionModel;
import java.util.List;

public interface QueryAllCallBack {
    void getQueryAllData(List<ContactPersonVersionModel> list);
}
