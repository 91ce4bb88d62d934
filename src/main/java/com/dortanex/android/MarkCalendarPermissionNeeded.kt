/*
 * Sets the runtime's calendarPermissionNeeded flag to true; nothing here clears it.
 */
package com.dortanex.android

internal fun DortanexRuntime.markCalendarPermissionNeeded() {
    calendarPermissionNeeded = true
}
