// Stand-in for Google Play services' SmsRetrieverClient (play-services-auth-api-phone): it needs the
// Play services app, which Robolectric doesn't have. See SmsRetriever.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    /** Always a successful Task: the retriever "listens" for the broadcast described in SmsRetriever. */
    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
