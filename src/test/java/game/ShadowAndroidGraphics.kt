package game

import com.badlogic.gdx.backends.android.AndroidGraphics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** EGL is native and absent under Robolectric: the GL 2.0 check passes, so onCreate runs through. */
@Implements(AndroidGraphics::class)
class ShadowAndroidGraphics {
    @Implementation
    fun checkGL20() = true
}
