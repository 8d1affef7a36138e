/*
 * Wraps one MutableLiveData so subclasses and screens can read, observe and update a single value
 * of type T through the view model.
 */
package com.evnovik.im.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

public class DataViewModel<T> extends ViewModel {

    private MutableLiveData<T> mMutableLiveData = new MutableLiveData();


    public T getValue(){
        return mMutableLiveData.getValue();

    }

    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<T> observer) {
        mMutableLiveData.observe(owner, observer);
    }


    /**
     * postValue may be called from any thread, while setValue and the value-taking constructor
     * must run on the main thread.
     */
    public void postValue(T value) {
        mMutableLiveData.postValue(value);
    }

    public void setValue(@NonNull T value) {
        mMutableLiveData.setValue(value);
    }

    public DataViewModel(){

    }

    public DataViewModel(T value){
        mMutableLiveData.setValue(value);

    }
}
