/*
 * Checks under Robolectric that the generated R ids of the app and modelkit resolve to resources
 * of the same type and name, that strings load, and that the dark theme changes a keyboard colour.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val resources = RuntimeEnvironment.getApplication().resources

    @Test
    fun everyIdOfBothRClassesIsInTheResourceApkUnderItsTypeAndName() {
        for (r in listOf(R::class.java, dev.localtype.modelkit.R::class.java)) {
            for (type in r.declaredClasses) {
                for (field in type.declaredFields) {
                    // R fields are static, so getInt takes no instance; each nested class of R is
                    // one resource type.
                    val id = field.getInt(null)
                    assertEquals(field.name, type.simpleName, resources.getResourceTypeName(id))
                    assertEquals(field.name, resources.getResourceEntryName(id))
                }
            }
        }
    }

    @Test
    fun stringsReadThroughR() {
        assertTrue(resources.getString(R.string.app_name).isNotBlank())
    }

    @Test
    fun theDarkThemeHasItsOwnKeyboardColours() {
        // ThemeMode.DARK.apply returns a nullable Configuration; !! makes the test fail here if it
        // gives none.
        val dark = RuntimeEnvironment.getApplication().createConfigurationContext(ThemeMode.DARK.apply(resources.configuration)!!)
        assertNotEquals(resources.getColor(R.color.kb_background, null), dark.getColor(R.color.kb_background))
    }
}
