/*
 * Checks that SecurePreferenceStore gives a value back only as it was put. The raw preference must
 * differ from the plaintext, and an unknown key reads null. A stored entry with one flipped bit,
 * or replaced by Base64 the store never wrote, must also read null.
 */
package org.amnezia.awg.activation

import android.util.Base64
import org.amnezia.awg.activity.FasterActivity
import org.amnezia.awg.stub.HostKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurePreferenceStoreTest {
    @Test fun valuesComeBackOnlyAsStored() {
        HostKeyStore.install()
        val store = SecurePreferenceStore(Robolectric.buildActivity(FasterActivity::class.java).get())
        store.put("device_token", "secret")
        assertEquals("secret", store.get("device_token"))
        val stored = store.preferences.getString("device_token", null)
        assertNotEquals("secret", stored)
        assertNull(store.get("pending_order_id"))

        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        // Flips the lowest bit of the last decoded byte, so the entry is still Base64 of the same
        // length, but its bytes no longer match what was written.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        store.preferences.edit().putString("device_token", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
        assertNull(store.get("device_token"))
        store.preferences.edit().putString("device_token", "c2hvcnQ=").commit()
        assertNull(store.get("device_token"))
    }
}
