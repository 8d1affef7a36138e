/*
 * Keeps the contact snapshot that AppSharePre holds as a JSON array and derives upload work from
 * each entry's flags. add_All replaces the snapshot. The get methods reload it on a fresh thread,
 * keep entries whose update flag is false, and narrow them by the new, delete or change flag; the
 * up_End methods mark those entries done and write the snapshot back. Results reach
 * QueryCanUpCallBack on the worker thread, not the caller's thread.
 */
package com.ixdania.contact;

import com.evnovik.im.core.model.ContactPersonVersionModel;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

import java.util.ArrayList;
import java.util.List;

public class ContactDaoHelper {
    /**
     * Created lazily by the first getInstance call; the class has no other state, since all data
     * lives in preferences.
     */
    public static ContactDaoHelper contactDaoHelper;
    public static ContactDaoHelper getInstance(){
        if(contactDaoHelper == null){
            contactDaoHelper = new ContactDaoHelper();
        }
        return contactDaoHelper;
    }

    /**
     * Reads synchronously on the calling thread and yields an empty list rather than null when no
     * snapshot is stored for the current mobile number.
     */
    public List<ContactPersonVersionModel> query_all(){
        String phoneData = AppSharePre.getPhoneData();
        if(phoneData == null || phoneData.isEmpty()){
            return new ArrayList<ContactPersonVersionModel>();
        }
        return JSON.parseArray(phoneData,ContactPersonVersionModel.class);
    }

    /**
     * A null list returns without calling back; otherwise the entries are copied, the copy is
     * written as the complete new snapshot, and that same copy goes to the callback after the
     * write.
     */
    public void add_All(final List<ContactPersonVersionModel> list, final QueryCanUpCallBack queryCanUpCallBack){
        if(list == null){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactPersonVersionModel> modelList = new ArrayList<>();
               for(int i = 0; i < list.size(); i++){
                   modelList.add(list.get(i));
               }
                String allresult = JSON.toJSONString(modelList);
                Log.e("SQL","allresult size:" + modelList.size());
              AppSharePre.setPhoneData(allresult);
                queryCanUpCallBack.getData(modelList);
            }
        }).start();
    }

    /**
     * Collects every entry whose update flag is false, meaning it still waits to be sent; when the
     * snapshot is empty the callback is not invoked at all.
     */
    public void getCanUpData(final QueryCanUpCallBack queryCanUpCallBack){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactPersonVersionModel> modelList = new ArrayList<>();
                List<ContactPersonVersionModel> list = query_all();
                if (!list.isEmpty()){
                    for(ContactPersonVersionModel model : list){
                        if(!model.isUpdate()){
                            modelList.add(model);
                        }
                    }
                    queryCanUpCallBack.getData(modelList);
                }
            }
        }).start();
    }

    /**
     * Same pending filter as getCanUpData, then keeps only entries flagged new; an empty snapshot
     * gives no callback, but an empty filtered list is still delivered.
     */
    public void getNewAddData(final QueryCanUpCallBack queryCanUpCallBack){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactPersonVersionModel> modelList = new ArrayList<>();
                List<ContactPersonVersionModel> list = query_all();
                if (!list.isEmpty()){
                    for(ContactPersonVersionModel model : list){
                        if(!model.isUpdate()){
                            modelList.add(model);
                        }
                    }
                    List<ContactPersonVersionModel> result = Stream.of(modelList).filter(new Predicate<ContactPersonVersionModel>() {
                        @Override
                        public boolean test(ContactPersonVersionModel model) {
                            return model.isNew();
                        }
                    }).collect(Collectors.<ContactPersonVersionModel>toList());
                    queryCanUpCallBack.getData(result);
                }
            }
        }).start();
    }

    /**
     * Like getNewAddData but keeps pending entries flagged delete.
     */
    public void getDelData(final QueryCanUpCallBack queryCanUpCallBack){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactPersonVersionModel> modelList = new ArrayList<>();
                List<ContactPersonVersionModel> list = query_all();
                if (!list.isEmpty()){
                    for(ContactPersonVersionModel model : list){
                        if(!model.isUpdate()){
                            modelList.add(model);
                        }
                    }
                    List<ContactPersonVersionModel> result = Stream.of(modelList).filter(new Predicate<ContactPersonVersionModel>() {
                        @Override
                        public boolean test(ContactPersonVersionModel model) {
                            return model.isDelete();
                        }
                    }).collect(Collectors.<ContactPersonVersionModel>toList());
                    queryCanUpCallBack.getData(result);
                }
            }
        }).start();
    }

    /**
     * Like getNewAddData but keeps pending entries flagged change.
     */
    public void getUpdateData(final QueryCanUpCallBack queryCanUpCallBack){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactPersonVersionModel> modelList = new ArrayList<>();
                List<ContactPersonVersionModel> list = query_all();
                if (!list.isEmpty()){
                    for(ContactPersonVersionModel model : list){
                        if(!model.isUpdate()){
                            modelList.add(model);
                        }
                    }
                    List<ContactPersonVersionModel> result = Stream.of(modelList).filter(new Predicate<ContactPersonVersionModel>() {
                        @Override
                        public boolean test(ContactPersonVersionModel model) {
                            return model.isChange();
                        }
                    }).collect(Collectors.<ContactPersonVersionModel>toList());
                    queryCanUpCallBack.getData(result);
                }
            }
        }).start();
    }

    /**
     * Marks sent additions: an entry with update false and new true becomes update true and new
     * false, so getNewAddData and getCanUpData stop returning it, while entries already updated
     * are left alone.
     */
    public void up_End_New(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The class lock keeps the three up_End read-modify-write cycles from interleaving
                // and overwriting each other's snapshot; add_All does not take this lock.
                synchronized (ContactDaoHelper.class) {
                    List<ContactPersonVersionModel> list = query_all();
                    if(!list.isEmpty()){
                        for(ContactPersonVersionModel model : list){
                            if(!model.isUpdate() && model.isNew()){
                                model.setUpdate(true);
                                model.setNew(false);
                            }
                        }
                        // Writes back the full list, not only the changed entries, so unrelated
                        // entries keep their flags.
                        AppSharePre.setPhoneData(JSON.toJSONString(list));
                    }
                }
            }
        }).start();
    }

    /**
     * Same pattern for edits: pending entries flagged change get update true and change false.
     */
    public void up_End_Change(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ContactDaoHelper.class) {
                    List<ContactPersonVersionModel> list = query_all();
                    if(!list.isEmpty()){
                        for(ContactPersonVersionModel model : list){
                            if(!model.isUpdate() && model.isChange()){
                                model.setUpdate(true);
                                model.setChange(false);
                            }
                        }
                        AppSharePre.setPhoneData(JSON.toJSONString(list));
                    }
                }
            }
        }).start();
    }

    /**
     * Same pattern for removals: pending entries flagged delete get update true and delete false,
     * and the entry itself stays in the snapshot.
     */
    public void up_End_Del(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ContactDaoHelper.class) {
                    List<ContactPersonVersionModel> list = query_all();
                    if(!list.isEmpty()){
                        for(ContactPersonVersionModel model : list){
                            if(!model.isUpdate() && model.isDelete()){
                                model.setUpdate(true);
                                model.setDelete(false);
                            }
                        }
                        AppSharePre.setPhoneData(JSON.toJSONString(list));
                    }
                }
            }
        }).start();
    }
}
