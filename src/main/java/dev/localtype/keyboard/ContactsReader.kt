/*
 * Queries the contacts provider's data table for name, phone and email rows and folds them into
 * one Contact per contact id. No sort order is requested. A contact is created from whichever of
 * its rows comes first, and later rows add numbers and addresses to that entry. read returns an
 * empty list when the permission is refused or the signal cancels the query.
 */
package dev.localtype.keyboard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

/** Reads names, numbers and addresses from the platform's contacts provider, once allowed. */
object ContactsReader {
    /**
     * Only checks the permission; it never asks for it.
     */
    fun granted(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** Every contact with a name, with its numbers and addresses; empty when refused or cancelled. */
    fun read(context: Context, cancel: CancellationSignal): List<Contact> {
        // Keyed by contact id in insertion order, so contacts come out in the order their first
        // row was read.
        val found = LinkedHashMap<Long, Contact>()
        try {
            context.contentResolver.query(
                Data.CONTENT_URI,
                arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME_PRIMARY, Data.STARRED, Data.MIMETYPE, Data.DATA1),
                "${Data.MIMETYPE} IN (?, ?, ?)",
                arrayOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE),
                null,
                cancel,
            )?.use { rows ->
                while (rows.moveToNext()) {
                    // Rows of a contact with a blank display name are skipped, numbers and
                    // addresses included.
                    val name = rows.getString(1)?.trim().orEmpty()
                    if (name.isEmpty()) continue
                    val id = rows.getLong(0)
                    // The first row seen for an id fixes the contact's name and starred flag.
                    val contact = found[id] ?: Contact(name, emptyList(), emptyList(), rows.getInt(2) != 0)
                    val value = rows.getString(4)?.trim().orEmpty()
                    // Each new detail replaces the stored copy with an extended one. A number or
                    // address already listed for the contact is not added a second time.
                    found[id] = when {
                        value.isEmpty() -> contact
                        rows.getString(3) == Phone.CONTENT_ITEM_TYPE && value !in contact.phones ->
                            contact.copy(phones = contact.phones + value)
                        rows.getString(3) == Email.CONTENT_ITEM_TYPE && value !in contact.emails ->
                            contact.copy(emails = contact.emails + value)
                        else -> contact
                    }
                }
            }
        } catch (e: OperationCanceledException) {
            // A cancelled query drops everything gathered so far instead of returning a partial
            // list.
            return emptyList()
        } catch (e: SecurityException) {
            // A missing or revoked permission surfaces here and is treated as having no contacts.
            return emptyList()
        }
        return found.values.toList()
    }
}
