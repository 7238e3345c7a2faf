/*
 * Checks, under Robolectric, that every static int field in each nested class of R resolves
 * through the app's Resources to the name package:type/field. It also counts the fields, so adding
 * or removing an id fails the test.
 */
package dev.calnonex.offleash

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The committed R.java and the compiled resource table (resources.ap_) agree on every id. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceIdsTest {
    @Test fun committedIdsMatchResourceTable() {
        val res = ApplicationProvider.getApplicationContext<Application>().resources
        var n = 0
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            // getInt(null) reads the static id. getResourceName throws if the resource table has
            // no entry for it.
            assertEquals("dev.calnonex.offleash:${type.simpleName}/${f.name}", res.getResourceName(f.getInt(null)))
            n++
        }
        // The count spans all fields of all nested R classes, so any added or removed resource id
        // means updating 24.
        assertEquals(24, n)
    }
}
