/*
 * Shows the account settings screen, where two text rows lead to the password-change and
 * phone-number-change screens. Both rows' listeners forward to one private handler, which picks
 * the target screen by the tapped view's id.
 */
package com.evnovik.im.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.aop.SingleClick;
import com.evnovik.im.common.ext.IntentExtensionKt;

public final class AccountActivity extends BaseToolbarActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account);
        this.setTitle((CharSequence)this.getString(R.string.account_str));
    }

    protected void initView() {
        // Runs the base class setup first, before this screen wires its own rows.
        super.initView();
        ((TextView)this.findViewById(R.id.tvResetPassword)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                AccountActivity.this.onClick(it);
            }
        });
        ((TextView)this.findViewById(R.id.tvChangeMobile)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                AccountActivity.this.onClick(it);
            }
        });
    }

    @SingleClick
    private final void onClick(View v) {
        // The id is boxed so that a null view gives a null id, which matches neither branch and
        // starts nothing.
        Integer viewId = v != null ? v.getId() : null;
        // The reset-password row is handled in the else branch. Any other non-null id is checked
        // only against the change-mobile row.
        if (viewId == null || viewId != com.rendara.bluebean.R.id.tvResetPassword) {
            if (viewId != null && viewId == com.rendara.bluebean.R.id.tvChangeMobile) {
                IntentExtensionKt.startActivity(this, ChangeMobileActivity.class);
            }
        } else {
            IntentExtensionKt.startActivity(this, ModifyPasswordActivity.class);
        }

    }
}
