package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URISyntaxException;

/**
 * Intents the web screens and the e-mail entry send to other apps.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Opens the url in the app that views it (usually the browser).
     *
     * @throws ActivityNotFoundException if no app can open it
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Builds the intent that writes a message to the number of an sms: or smsto: uri; a "body"
     * query parameter becomes the message text.
     */
    public static Intent createMessageIntent(Uri uri, String scheme) {
        String recipient = uri.getEncodedSchemeSpecificPart();
        String body = null;
        int query = recipient.indexOf('?');
        if (query >= 0) {
            for (String param : recipient.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    body = Uri.decode(param.substring("body=".length()));
                }
            }
            recipient = recipient.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(recipient), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Starts the intent an intent: uri describes (other link schemes are viewed).
     *
     * @return false if the uri cannot be parsed or no app handles it
     */
    public static boolean openIntentUri(Context context, Uri uri) {
        try {
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            context.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the mail app with a new message to address, with the given subject and text. */
    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }
}
