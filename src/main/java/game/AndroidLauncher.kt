/*
 * Starts the game on Android with GL 3.0, immersive mode, 2x multisampling, no accelerometer or
 * compass, and billboard data in a file outside backup.
 */
package game

import android.os.Bundle
import android.view.WindowManager
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

class AndroidLauncher : AndroidApplication() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run before the window flag is set and before initialize.
        super.onCreate(savedInstanceState)
        //  The game window does not interact with the input method.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        // Sensors the game does not read are switched off.
        val config = AndroidApplicationConfiguration().apply {
            useGL30 = true
            useImmersiveMode = true
            useAccelerometer = false
            useCompass = false
            //  Multisampled antialiasing.
            numSamples = 2
        }
        //  noBackupFilesDir: billboard data is kept out of cloud backup.
        initialize(RacerGame(photoDir = noBackupFilesDir.resolve("billboards")), config)
    }
}
