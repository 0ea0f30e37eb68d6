// Stand-in for Google Play services' SMS Retriever API (play-services-auth-api-phone): it needs the
// Play services app, which Robolectric doesn't have. Starting the retriever always succeeds; the
// SMS itself arrives as the SMS_RETRIEVED_ACTION broadcast (extras EXTRA_STATUS, a
// com.google.android.gms.common.api.Status, and EXTRA_SMS_MESSAGE), sent by whoever plays Play
// services.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
