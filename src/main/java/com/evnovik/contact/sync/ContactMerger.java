/*
 * Merges a fresh scan of device contacts into the cached list and returns the result without
 * saving it. Cached entries missing from the scan are flagged deleted. Scanned contacts unknown to
 * the cache are added as new, and known ones with a higher version take the scanned name and
 * phone. Scanned contacts without a phone are ignored throughout.
 */
package com.evnovik.contact.sync;

import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;

import com.evnovik.contact.ContactManager;
import com.evnovik.im.core.model.ContactPersonVersionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactMerger {
    /**
     * 合并联系人
     */
    public static List<ContactPersonVersionModel> mergeContacts(List<ContactPersonVersionModel> users){
        List<ContactPersonVersionModel> values = new ArrayList();
        List<ContactPersonVersionModel> cacheContacts = ContactManager.getInstance().getCachedContacts();
        boolean isInsert;
        // Keyed by contact id, not by phone. It holds only cached entries that have a phone,
        // including ones already marked deleted.
        Map<Long,ContactPersonVersionModel> phoneMap = new HashMap();
        // getCachedContacts returns an empty list when nothing is stored, so an empty cache still
        // takes this branch. The second loop then adds every scanned contact with a phone as new.
        if(cacheContacts!=null) {
            isInsert = false;
            for (int i = 0; i < cacheContacts.size(); i++) {
                ContactPersonVersionModel model = cacheContacts.get(i);
                String phone = model.getPhone();
                Long id = model.getId();
                // Entries already marked deleted are left unchanged here, even if the scan
                // contains them again.
                if(!model.isDelete()){
                    boolean contains = Stream.of(users).anyMatch(new com.annimon.stream.function.Predicate<ContactPersonVersionModel>() {
                        @Override
                        public boolean test(ContactPersonVersionModel other) {
                            return other.getId() == id.longValue();
                        }
                    });
                    if(contains){
                        model.setDelete(false);
                    }else{
                        // A vanished contact that was still new is marked updated, so
                        // loadNewContacts no longer lists it; otherwise update is cleared.
                        model.setDelete(true);
                        if(model.isNew()){
                            model.setUpdate(true);
                        }else{
                            model.setUpdate(false);
                        }
                        model.setChange(false);
                    }
                }
                if(!TextUtils.isEmpty(phone)){
                    phoneMap.put(id, model);
                }
            }
            values.addAll(cacheContacts);
        }else{
            isInsert = true;
            for (int i = 0; i < users.size(); i++) {
               ContactPersonVersionModel model =  users.get(i);
               String phone = model.getPhone();
               model.setNew(true);

               if(!TextUtils.isEmpty(phone)){
                   values.add(model);
               }
            }
            Log.e("SQLLITE","========数据库不存在插入数据库======");
        }

        if(!isInsert){
            for (int i = 0; i < users.size(); i++) {
                ContactPersonVersionModel item = users.get(i);
                int version = item.getVersion();
                String phone = item.getPhone();
                Long id = item.getId();
                if(!TextUtils.isEmpty(phone)){
                    // A cached entry with an empty phone is not in phoneMap, so a scanned contact
                    // with the same id is appended beside it as a new entry.
                    ContactPersonVersionModel cacheItem = phoneMap.get(id);
                    if(cacheItem==null){
                        item.setUpdate(false);
                        item.setNew(true);
                        values.add(item);
                        Log.e("SQLLITE","========插入新数据======");
                    }else{
                        // Equal or lower versions leave the cached entry unchanged. Example:
                        // cached version 3 with phone "100" and not new, scanned version 4 with
                        // phone "200". The old phone becomes "100", the phone becomes "200", and
                        // the entry becomes new with change set. Delete and update are cleared
                        // either way, which also revives a deleted entry.
                        if(version>cacheItem.getVersion()){
                            values.get(values.indexOf(cacheItem)).setVersion(version);
                            values.get(values.indexOf(cacheItem)).setName(item.getName());
                            values.get(values.indexOf(cacheItem)).setOldPhone(cacheItem.getPhone());
                            values.get(values.indexOf(cacheItem)).setPhone(item.getPhone());
                            if(cacheItem.isNew()){
                                values.get(values.indexOf(cacheItem)).setChange(false);
                            }else {
                                values.get(values.indexOf(cacheItem)).setNew(true);
                                values.get(values.indexOf(cacheItem)).setChange(true);
                            }
                            values.get(values.indexOf(cacheItem)).setDelete(false);
                            values.get(values.indexOf(cacheItem)).setUpdate(false);
                        }
                    }
                }
            }
        }


        return values;
    }
}
