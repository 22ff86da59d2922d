/*
 * Sorts watch appointments by startsAt in ascending order.
 */
package com.belbenix.multiplayer.ui.football

import com.belbenix.multiplayer.data.repository.WatchAppointment

import java.util.Comparator

/** Orders appointments by their start time, earliest first. */
class WatchAppointmentStartsAtComparator : Comparator<WatchAppointment> {
    override fun compare(a: WatchAppointment, b: WatchAppointment): Int {
        // Equal start times compare as zero.
        return compareValues(a.startsAt, b.startsAt)
    }
}
