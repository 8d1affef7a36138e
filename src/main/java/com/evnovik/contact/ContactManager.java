/*
 * Keeps the cached contact list in step with ContactCache, reading and rewriting it as JSON on new
 * threads. Writes take a lock on the class, so a save cannot land between the read and the write
 * of a flag reset. Loading new contacts reads without that lock. Listeners are called on the
 * worker thread, not on the caller's thread.
 */
package com.evnovik.contact;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.core.model.ContactPersonVersionModel;

import java.util.ArrayList;
import java.util.List;

public class ContactManager {

    public static ContactManager instance;


    /**
     * Created lazily on the first call, with no locking around the check.
     */
    public static ContactManager getInstance() {
        if (instance==null){
            instance = new ContactManager();
        }
        return instance;
    }


    /**
     * A null list is ignored and the listener is not called. Otherwise the list is copied on the
     * worker thread, stored, and the copy is passed to the listener.
     */
    public void saveContacts(List<ContactPersonVersionModel> contacts,OnContactsUpdateListener listener){
        if(contacts==null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactPersonVersionModel> finalContacts = new ArrayList<>();
                for (int i=0;i<contacts.size();i++){
                    finalContacts.add(contacts.get(i));
                }
                synchronized (ContactManager.class) {
                    ContactCache.saveContactsJson(JSON.toJSONString(finalContacts));
                }
                listener.onContactsUpdated(finalContacts);
            }
        }).start();
    }


    /**
     * Returns a new empty list when no JSON is stored for the current user.
     */
    public List<ContactPersonVersionModel> getCachedContacts(){
        String savedJson = ContactCache.loadContactsJson();
        if(savedJson!=null&&!savedJson.isEmpty()){
            List<ContactPersonVersionModel> contacts = JSON.parseArray(savedJson, ContactPersonVersionModel.class);
            return contacts;
        }
        return new ArrayList<>();
    }


    /**
     * Runs the read, modify and save inside one lock. Each contact that is new and not yet marked
     * updated becomes updated and no longer new.
     */
    public void clearNewFlags(){
        new Thread(()->{
            synchronized (ContactManager.class) {
            List<ContactPersonVersionModel> models = getCachedContacts();
            if(!models.isEmpty()){
                for (ContactPersonVersionModel contact : models) {
                    if(!contact.isUpdate()&&contact.isNew()){
                        contact.setUpdate(true);
                        contact.setNew(false);
                    }
                }
                ContactCache.saveContactsJson(JSON.toJSONString(models));
            }
            }
        }).start();

    }

    /**
     * Passes on contacts that are new and not marked updated. When the cache is empty, the
     * listener is never called.
     */
    public void loadNewContacts(OnContactsUpdateListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactPersonVersionModel> filterModels = new ArrayList<>();
                List<ContactPersonVersionModel> contacts = getCachedContacts();
                if(!contacts.isEmpty()){
                   for (ContactPersonVersionModel contact : contacts) {
                       if(!contact.isUpdate()){
                           filterModels.add(contact);
                       }
                   }
                   List<ContactPersonVersionModel> finalContacts = com.annimon.stream.Stream.of(filterModels).filter(new com.annimon.stream.function.Predicate<ContactPersonVersionModel>() {
                            @Override
                            public boolean test(ContactPersonVersionModel contactDetailBean) {
                                return contactDetailBean.isNew();
                            }
                   }).collect(com.annimon.stream.Collectors.toList());
                    listener.onContactsUpdated(finalContacts);
                }
            }
        }).start();



    }


}
