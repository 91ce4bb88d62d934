// Stand-in of a device part for running under Robolectric: the calendar provider behind
// android.provider.CalendarContract (authority "com.android.calendar"), over an in-memory SQLite
// database seeded with two local calendars. Calendars, Events and Reminders can be queried,
// inserted, updated and deleted; Instances are the events themselves (no recurrence expansion).
package com.dortanex.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.provider.CalendarContract.Reminders
import org.robolectric.Robolectric

class LocalCalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE Calendars (${Calendars._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Calendars.ACCOUNT_NAME} TEXT, ${Calendars.ACCOUNT_TYPE} TEXT, ${Calendars.NAME} TEXT, " +
                "${Calendars.CALENDAR_DISPLAY_NAME} TEXT, ${Calendars.CALENDAR_COLOR} INTEGER, " +
                "${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, ${Calendars.OWNER_ACCOUNT} TEXT, " +
                "${Calendars.VISIBLE} INTEGER NOT NULL DEFAULT 1, ${Calendars.SYNC_EVENTS} INTEGER NOT NULL DEFAULT 1, " +
                "${Calendars.IS_PRIMARY} INTEGER NOT NULL DEFAULT 0, ${Calendars.CALENDAR_TIME_ZONE} TEXT)"
        )
        db.execSQL(
            "CREATE TABLE Events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Events.CALENDAR_ID} INTEGER NOT NULL, ${Events.TITLE} TEXT, ${Events.DESCRIPTION} TEXT, " +
                "${Events.EVENT_LOCATION} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
                "${Events.DURATION} TEXT, ${Events.EVENT_TIMEZONE} TEXT, ${Events.EVENT_END_TIMEZONE} TEXT, " +
                "${Events.ALL_DAY} INTEGER NOT NULL DEFAULT 0, ${Events.RRULE} TEXT, " +
                "${Events.HAS_ALARM} INTEGER NOT NULL DEFAULT 0, ${Events.AVAILABILITY} INTEGER NOT NULL DEFAULT 0, " +
                "${Events.ORGANIZER} TEXT, ${Events.DELETED} INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE Reminders (${Reminders._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Reminders.EVENT_ID} INTEGER NOT NULL, ${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)"
        )
        // Events as the platform shows them: with the columns of their calendar.
        val calendarColumns = listOf(
            Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.CALENDAR_COLOR, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.OWNER_ACCOUNT,
            Calendars.VISIBLE, Calendars.IS_PRIMARY,
        ).joinToString(", ") { "c.$it" }
        db.execSQL("CREATE VIEW EventsView AS SELECT e.*, $calendarColumns FROM Events e JOIN Calendars c ON c._id = e.${Events.CALENDAR_ID} WHERE e.${Events.DELETED} = 0")
        db.execSQL(
            "CREATE VIEW InstancesView AS SELECT e._id AS ${Instances.EVENT_ID}, " +
                "e.${Events.DTSTART} AS ${Instances.BEGIN}, e.${Events.DTEND} AS ${Instances.END}, " +
                "e.*, $calendarColumns FROM Events e JOIN Calendars c ON c._id = e.${Events.CALENDAR_ID} WHERE e.${Events.DELETED} = 0"
        )
        seed()
        return true
    }

    private fun seed() {
        listOf("Personnel" to 1, "Travail" to 0).forEach { (name, primary) ->
            db.insert("Calendars", null, ContentValues().apply {
                put(Calendars.ACCOUNT_NAME, "local")
                put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                put(Calendars.NAME, name)
                put(Calendars.CALENDAR_DISPLAY_NAME, name)
                put(Calendars.CALENDAR_COLOR, if (primary == 1) 0xFF3F51B5.toInt() else 0xFF009688.toInt())
                put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
                put(Calendars.OWNER_ACCOUNT, "local")
                put(Calendars.IS_PRIMARY, primary)
                put(Calendars.CALENDAR_TIME_ZONE, java.util.TimeZone.getDefault().id)
            })
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val match = matcher.match(uri)
        // Each event is one instance, from its DTSTART to its DTEND. The platform provider expands
        // RRULE recurrences and derives the end from DURATION, but here a recurring event appears
        // once. An event with a DURATION and no DTEND never matches, since END >= ? fails on null.
        if (match == INSTANCES) {
            // Instances overlapping [begin, end], as the path gives them.
            val (begin, end) = uri.pathSegments.takeLast(2)
            val where = "${Instances.BEGIN} <= ? AND ${Instances.END} >= ?" + (selection?.let { " AND ($it)" } ?: "")
            val args = arrayOf(end, begin) + (selectionArgs ?: emptyArray())
            return db.query("InstancesView", projection, where, args, null, null, sortOrder ?: "${Instances.BEGIN} ASC")
        }
        val (table, where, args) = target(uri, match, selection, selectionArgs)
        return db.query(if (table == "Events") "EventsView" else table, projection, where, args, null, null, sortOrder)
            .also { it.setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = when (matcher.match(uri)) {
            CALENDARS -> "Calendars"
            EVENTS -> "Events"
            REMINDERS -> "Reminders"
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
        // Values go in unchecked in this stub. The platform provider rejects an event without
        // DTSTART or EVENT_TIMEZONE, and a calendar insert from a caller that is not a sync
        // adapter.
        val id = db.insertOrThrow(table, null, values ?: ContentValues())
        if (table == "Reminders") {
            db.execSQL("UPDATE Events SET ${Events.HAS_ALARM} = 1 WHERE _id = ?", arrayOf(values?.getAsLong(Reminders.EVENT_ID)))
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, matcher.match(uri), selection, selectionArgs)
        return db.update(table, values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, matcher.match(uri), selection, selectionArgs)
        return db.delete(table, where, args)
    }

    override fun getType(uri: Uri): String? = null

    /** Table, WHERE clause and arguments for a URI of a table or of one row. */
    private fun target(uri: Uri, match: Int, selection: String?, selectionArgs: Array<String>?): Triple<String, String?, Array<String>?> {
        val table = when (match) {
            CALENDARS, CALENDAR_ID -> "Calendars"
            EVENTS, EVENT_ID -> "Events"
            REMINDERS, REMINDER_ID -> "Reminders"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        if (match != CALENDAR_ID && match != EVENT_ID && match != REMINDER_ID) return Triple(table, selection, selectionArgs)
        val where = "_id = ?" + (selection?.let { " AND ($it)" } ?: "")
        return Triple(table, where, arrayOf(uri.lastPathSegment!!) + (selectionArgs ?: emptyArray()))
    }

    companion object {
        private const val CALENDARS = 1
        private const val CALENDAR_ID = 2
        private const val EVENTS = 3
        private const val EVENT_ID = 4
        private const val REMINDERS = 5
        private const val REMINDER_ID = 6
        private const val INSTANCES = 7

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
            addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID)
            addURI(CalendarContract.AUTHORITY, "events", EVENTS)
            addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID)
            addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS)
            addURI(CalendarContract.AUTHORITY, "reminders/#", REMINDER_ID)
            addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES)
        }

        /** Registers a fresh calendar provider (two calendars, no events) with Robolectric's ContentResolver. */
        fun install(context: Context) {
            val info = ProviderInfo().apply {
                authority = CalendarContract.AUTHORITY
                packageName = context.packageName
                name = LocalCalendarProvider::class.java.name
            }
            Robolectric.buildContentProvider(LocalCalendarProvider::class.java).create(info)
        }
    }
}
