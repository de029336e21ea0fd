/*
 * Feeds LinkCleaner.clean whole messages and single links and checks that tracking parameters,
 * redirect wrappers and site-specific extras are stripped while the surrounding text stays.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Test

class LinkCleanerTest {
    @Test
    fun aLinkLosesItsTrackingParameters() {
        // utm_source and fbclid go, id stays, and the words around the link are untouched.
        assertEquals(
            "See https://example.com/a?id=7 now",
            LinkCleaner.clean("See https://example.com/a?utm_source=news&id=7&fbclid=AbC-123 now"),
        )
    }

    @Test
    fun trailingPunctuationStaysOutsideTheLink() {
        // Removing the only parameter drops the '?' too, while the fragment and the sentence's
        // full stop are kept.
        assertEquals("Look: https://example.com/#top.", LinkCleaner.clean("Look: https://example.com/?gclid=x1#top."))
    }

    @Test
    fun aRedirectIsUnwrapped() {
        // The q value is percent-decoded and cleaned in turn, which also strips its own
        // utm_medium.
        assertEquals(
            "https://example.com/page",
            LinkCleaner.clean("https://www.google.com/url?q=https%3A%2F%2Fexample.com%2Fpage%3Futm_medium%3Dx&sa=D"),
        )
    }

    @Test
    fun siteParametersGoOnlyOnTheirSite() {
        assertEquals("https://youtu.be/abc", LinkCleaner.clean("https://youtu.be/abc?si=XyZ"))
        assertEquals("https://example.com/?si=XyZ", LinkCleaner.clean("https://example.com/?si=XyZ"))
    }

    @Test
    fun amazonLosesItsRefSegment() {
        assertEquals(
            "https://www.amazon.co.uk/dp/B01?keywords=x",
            LinkCleaner.clean("https://www.amazon.co.uk/dp/B01/ref=sr_1_1?keywords=x"),
        )
    }

    @Test
    fun theLinkBeforeTheCaretIsCleaned() {
        val before = "go https://example.com/?utm_source=a"
        // The first value equals the raw link's length, 33, since 'go ' takes the other 3
        // characters of before.
        assertEquals(
            LinkCleaner.AtCaret(before.length - 3, "https://example.com/", "example.com"),
            LinkCleaner.atCaret(before, "", false),
        )
    }
}
