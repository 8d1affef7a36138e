/*
 * Merges the contacts just read from the device with the stored snapshot and sets each entry's
 * new, change, delete and update flags. Stored entries are checked first for removal. Device
 * entries are then matched by id against stored entries that have a phone number, to find
 * additions and version changes.
 */
package com.ixdania.contact.utils;

import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.ixdania.contact.ContactDaoHelper;
import com.evnovik.im.core.model.ContactPersonVersionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 联系人数据校验工具类
 */
public class CheckUtils {

    /**
     * 本地联系人数据与数据库联系人数据进行对比，添加各个状态值，组合最终结果．
     * @param phoneDataList
     */
    public static List<ContactPersonVersionModel> CompareDatabaseContactPersonDataVersion(List<ContactPersonVersionModel> phoneDataList) {
        List<ContactPersonVersionModel> result = new ArrayList<>();
        // Reads the stored snapshot synchronously on the calling thread.
        List<ContactPersonVersionModel> dbList = ContactDaoHelper.getInstance().query_all();
        Log.e("CONTACT_ZMF","=数据库数据=" + (dbList == null ? 0 : dbList.size()));
        HashMap<Long, ContactPersonVersionModel> dbMap = new HashMap<>();
        boolean isDBempty = false;
        if (dbList != null) {
            for (int pos = 0; pos < dbList.size(); pos++) {
                ContactPersonVersionModel model = dbList.get(pos);
                String phone = model.getPhone();
                final Long id = model.getId();
                // Entries already flagged delete are kept as they are; the others are checked
                // against the device list by id.
                if(!model.isDelete()){
                    boolean is_different = Stream.of(phoneDataList).anyMatch(new Predicate<ContactPersonVersionModel>() {
                        @Override
                        public boolean test(ContactPersonVersionModel contactPersonVersionModel) {
                            return contactPersonVersionModel.getId() == id.longValue();
                        }
                    });
                    if(is_different){
                        model.setDelete(false);
                    }else{
                        // No device contact has this id, so the entry is flagged deleted with
                        // change cleared, and update becomes true only if it was still new; a
                        // stored id 7 that is missing and not new ends with delete true and update
                        // false, so getDelData returns it.
                        model.setDelete(true);
                        if(model.isNew()){
                            model.setUpdate(true);
                        }else{
                            model.setUpdate(false);
                        }
                        model.setChange(false);
                    }
                }
                // Only stored entries with a phone number are indexed, so a device entry whose id
                // belongs to a stored entry without a phone is treated below as new.
                if (TextUtils.isEmpty(phone)) {
                } else {
                    dbMap.put(id, model);
                }
            }
            // Every stored entry, including those flagged deleted, is carried into the result.
            result.addAll(dbList);
        } else {
            for (int pos = 0; pos < phoneDataList.size(); pos++) {
                ContactPersonVersionModel model = phoneDataList.get(pos);
                String phone = model.getPhone();
                model.setNew(true);
                if (TextUtils.isEmpty(phone)) {
                } else {
                    phoneDataList.remove(model);
                }
            }
            result.addAll(phoneDataList);
            // Records that the device list was used as is, so the merge below is skipped.
            isDBempty = true;
            Log.e("SQLLITE","========数据库不存在插入数据库======");
        }

        if (!isDBempty) {
            for (int position = 0; position < phoneDataList.size(); position++) {
                ContactPersonVersionModel model = phoneDataList.get(position);
                int version = model.getVersion();
                String phone = model.getPhone();
                Long id = model.getId();
                // Device entries without a phone number are ignored.
                if (TextUtils.isEmpty(phone)) {
                } else {
                    ContactPersonVersionModel oldModel = dbMap.get(id);
                    if (oldModel == null) {//DB没有该联系人信息,表示新增
                        model.setUpdate(false);
                        model.setNew(true);
                        result.add(model);
                        Log.e("SQLLITE","========插入新数据======");
                    } else {

                        Log.e("SQLLITE","new version:" + version + " old version:" + oldModel.getVersion());
                        // A device version equal to or below the stored one leaves the stored
                        // entry untouched.
                        if (version > oldModel.getVersion()) {//phone的version比db的高，表示联系人有改动
                            // For a stored version of 3, a device version of 5 and a stored entry
                            // that is not new, the stored entry takes the device name and phone
                            // and keeps its previous phone as oldPhone. It ends with new true,
                            // change true, delete false and update false, so getUpdateData returns
                            // it.
                            result.get(result.indexOf(oldModel)).setVersion(version);
                            result.get(result.indexOf(oldModel)).setName(model.getName());
                            result.get(result.indexOf(oldModel)).setOldPhone(oldModel.getPhone());
                            result.get(result.indexOf(oldModel)).setPhone(model.getPhone());
                            // An entry that is still new keeps only its new flag, so it counts as
                            // an addition and not as a change.
                            if(oldModel.isNew()){
                                result.get(result.indexOf(oldModel)).setChange(false);

                            }else {
                                result.get(result.indexOf(oldModel)).setNew(true);
                                result.get(result.indexOf(oldModel)).setChange(true);
                            }

                            result.get(result.indexOf(oldModel)).setDelete(false);
                            result.get(result.indexOf(oldModel)).setUpdate(false);

                        }
                    }
                }
            }
        }
        return result;
    }

}
