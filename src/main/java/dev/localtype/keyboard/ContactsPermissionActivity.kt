package dev.localtype.keyboard

import android.Manifest

/** Asks for the contacts; the contacts panel reads them the next time it opens. */
class ContactsPermissionActivity : PermissionActivity(
    Manifest.permission.READ_CONTACTS, R.string.contacts_allow, R.string.contacts_why,
    R.string.contacts_permission_granted, R.string.contacts_permission_denied,
)
