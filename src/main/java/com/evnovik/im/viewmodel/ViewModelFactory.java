/*
 * Builds the app's argument-free view models for a ViewModelProvider. It checks the requested
 * class against each known type in order and creates a new instance of the first match.
 */
package com.evnovik.im.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

public final class ViewModelFactory implements ViewModelProvider.Factory {
   @Override
   public <T extends ViewModel> T create(Class<T> modelClass) {
      Intrinsics.checkParameterIsNotNull(modelClass, "modelClass");
      // isAssignableFrom is true when the requested class is a listed type or one of its
      // supertypes, so asking for ViewModel.class yields a BackUpSelectViewModel. Any class not
      // listed, including ones that need constructor arguments such as SearchViewModel, gets an
      // IllegalArgumentException.
      if (modelClass.isAssignableFrom(BackUpSelectViewModel.class)) {
         return (T)(new BackUpSelectViewModel());
      } else if (modelClass.isAssignableFrom(BackUpViewModel.class)) {
         return (T)(new BackUpViewModel());
      } else if (modelClass.isAssignableFrom(VerifyListViewModel.class)) {
         return (T)(new VerifyListViewModel());
      } else if (modelClass.isAssignableFrom(ChangeMobileViewModel.class)) {
         return (T)(new ChangeMobileViewModel());
      } else if (modelClass.isAssignableFrom(CallLogViewModel.class)) {
         return (T)(new CallLogViewModel());
      } else if (modelClass.isAssignableFrom(ShareViewModel.class)) {
         return (T)(new ShareViewModel());
      } else {
         throw new IllegalArgumentException("Unknown ViewModel class");
      }
   }
}
