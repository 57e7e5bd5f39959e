/*
 * Builds the launcher activity under Robolectric and checks what onCreate leaves behind. That
 * covers the window flags, the libGDX app link and the folder the billboard photos live in. It
 * then reads the packaged name, label, theme and permissions, and walks the activity through
 * pause, stop and destroy. The private fields gallery and directory are read by reflection, so
 * renaming either one breaks this test at run time, not at compile time.
 */
package game

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.WindowManager
import com.badlogic.gdx.Gdx
import game.trafficracer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The Android start: what AndroidLauncher.onCreate sets up, with the manifest and resources aapt packed. */
@RunWith(RobolectricTestRunner::class)
class AndroidLauncherTest {
    /**
     * Reads a private field declared on owner's own class. getDeclaredField does not search
     * superclasses, and a wrong name throws NoSuchFieldException.
     */
    private fun field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Suppress("DEPRECATION") // the backend sets immersive mode through systemUiVisibility
    @Test fun onCreateStartsTheGame() {
        // setup() runs create, start, resume and the visible step, so onCreate has finished before
        // any assertion.
        val launch = Robolectric.buildActivity(AndroidLauncher::class.java).setup()
        val activity = launch.get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM != 0)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        assertSame(activity, Gdx.app)
        val game = activity.applicationListener as RacerGame
        // gallery holds a function rather than the photos; calling it returns the BoardPhotos
        // whose folder is compared.
        val photos = (field(game, "gallery") as Function0<*>)() as BoardPhotos
        assertEquals(File(activity.noBackupFilesDir, "billboards"), field(photos, "directory"))

        assertEquals("game.trafficracer", activity.packageName)
        assertEquals("Super Racer", activity.applicationInfo.loadLabel(activity.packageManager))
        assertEquals(R.style.GameTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        val permissions = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        assertTrue(Manifest.permission.INTERNET in permissions.requestedPermissions!!)

        // The game's pads on Android: no controller is connected, so a second driver can't steer
        val pads = Pads()
        pads.poll()
        assertFalse(pads.canSplit)
        launch.pause().stop().destroy()
        assertTrue(activity.isDestroyed)
    }
}
