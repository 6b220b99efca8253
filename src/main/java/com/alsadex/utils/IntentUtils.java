/*
 * Builds an insert-contact intent from separate contact values. Each value goes through put, so
 * only non-empty ones become extras, and notes and badge share the single NOTES slot.
 */
package com.alsadex.utils;

import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

public class IntentUtils {

    /**
     * An intent that opens the contacts app on a new contact with the given values; empty values
     * are left out. The badge goes into the notes when there are no notes.
     */
    public static Intent makeAddContactIntent(String name, String company, String email, String secondaryEmail,
                                              String phone, String secondaryPhone, String postal, String jobTitle,
                                              String notes, String phoneticName, String badge) {
        // The insert action with the raw-contact content type opens the contacts app's new-contact
        // editor, filled from the extras.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        put(intent, ContactsContract.Intents.Insert.NAME, name);
        put(intent, ContactsContract.Intents.Insert.COMPANY, company);
        put(intent, ContactsContract.Intents.Insert.EMAIL, email);
        put(intent, ContactsContract.Intents.Insert.SECONDARY_EMAIL, secondaryEmail);
        put(intent, ContactsContract.Intents.Insert.PHONE, phone);
        put(intent, ContactsContract.Intents.Insert.SECONDARY_PHONE, secondaryPhone);
        put(intent, ContactsContract.Intents.Insert.POSTAL, postal);
        put(intent, ContactsContract.Intents.Insert.JOB_TITLE, jobTitle);
        put(intent, ContactsContract.Intents.Insert.PHONETIC_NAME, phoneticName);
        // Example: notes "" with badge "B12" puts "B12" in NOTES. Notes "Met at booth" keeps the
        // notes and drops the badge. When both are empty, put adds no NOTES extra.
        put(intent, ContactsContract.Intents.Insert.NOTES, TextUtils.isEmpty(notes) ? badge : notes);
        return intent;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so neither becomes an extra and the editor
     * leaves that field blank.
     */
    private static void put(Intent intent, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(key, value);
        }
    }
}
