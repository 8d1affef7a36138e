/*
 * Shows a screen whose scan icon asks for the camera permission and opens the QR code scanner once
 * it is granted; onCreate sets the layout, title and toolbar border for it.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tbruyelle.rxpermissions2.RxPermissions;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;

import io.reactivex.functions.Consumer;

public final class EvnoVikWebActivity extends BaseToolbarActivity {
   @Override
   protected void initView() {
      ((ImageView)this.findViewById(R.id.iv_scan)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            // The request is tied to this activity, and its single Boolean result arrives in
            // accept below.
            RxPermissions rxPermissions = new RxPermissions(EvnoVikWebActivity.this);
            String[] permissions = new String[]{"android.permission.CAMERA"};
            rxPermissions.request(permissions).subscribe((Consumer<Boolean>)(new Consumer<Boolean>() {
               @Override
               public final void accept(Boolean aBoolean) {
                  // A denied permission yields false, and the click then ends with no scanner and
                  // no message.
                  if (aBoolean.booleanValue()) {
                     QRCodeScanActivity.Companion.start(EvnoVikWebActivity.this, true);
                  }

               }
            }));
         }
      }));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_evnovik_web);
      String title = this.getString(R.string.aillo_web);
      this.setTitle(title);
      this.setBorderEnable(false);
   }
}
