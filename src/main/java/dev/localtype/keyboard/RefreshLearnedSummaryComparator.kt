/*
 * Sorts string-string-int triples by their Int, largest first, so 5 comes before 2.
 */
package dev.localtype.keyboard

val refreshLearnedSummaryComparator =
    compareByDescending<Triple<String, String, Int>> { it.third }
