/*
 * Receives contact entries selected from the stored snapshot by ContactDaoHelper.
 */
package com.ixdania.contact;

import com.evnovik.im.core.model.ContactPersonVersionModel;
import java.util.List;

public interface QueryCanUpCallBack {
    void getData(List<ContactPersonVersionModel> list);
}
