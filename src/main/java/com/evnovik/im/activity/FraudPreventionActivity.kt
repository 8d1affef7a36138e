package com.evnovik.im.activity

import android.os.Bundle
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity

/**
 * The fraud-prevention page that the banner on top of the message list opens.
 */
class FraudPreventionActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.fraud_prevention)
        setContentView(R.layout.activity_fraud_prevention)
    }
}
