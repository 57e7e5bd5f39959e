/*
 * Starts the game in a browser (gdx-teavm): the canvas fills the page, billboard photos are picked
 * from files and kept in the browser (BrowserPhotos), and the menu pointer's fullscreen action
 * switches the page to fullscreen. No pad manager is built for TeaVM, so pads use the libGDX stub
 * (none connected); the keyboard and the pointer drive the game.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.controllers.ControllerManagerStub
import com.badlogic.gdx.controllers.Controllers
import com.github.xpenatan.gdx.teavm.backends.web.WebApplication
import com.github.xpenatan.gdx.teavm.backends.web.WebApplicationConfiguration
import com.github.xpenatan.gdx.teavm.backends.web.WebAssetPreloadListener

fun main() {
    Controllers.preferredManager = ControllerManagerStub::class.java.name
    val pointer = MenuPointer { Gdx.graphics.setFullscreenMode(Gdx.graphics.displayMode) }
    WebApplication(RacerGame(BrowserPhotos(), pointer), WebApplicationConfiguration().apply {
        useGL30 = true
        width = 0
        height = 0
        preloadListener = WebAssetPreloadListener { it.loadScript("freetype.js") }
    })
}
