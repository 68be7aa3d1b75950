/*
 * Reads an address, subject and body from the app's string resources and passes them to
 * IntentUtils.sendEmail to compose a message, then records two "Email" analytics events, the first
 * carrying the address and subject and the second with both left null.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.Context;
import android.content.res.Resources;

public class Email12000 {
    
    public void runIntent(Context current) {
        Resources res = current.getApplicationContext().getResources();

        String address = res.getString(R.string.Email12000_address);
        String subject = res.getString(R.string.Email12000_subject);
        String text = res.getString(R.string.Email12000_text);

        IntentUtils.sendEmail(current, address, subject, text);

        Analytics.trackEvent("Email", address, subject);
        Analytics.trackEvent("Email", null, null);
    }
}
