/*
 * Builds the browser version: gdx-teavm compiles WebLauncher and the game to JavaScript and copies
 * the assets beside it. Arguments: the assets folder and the output folder, which gets webapp/
 * (index.html, app.js, scripts/, assets/). Run by `mvn -f web/pom.xml package`.
 */
package game

import com.badlogic.gdx.controllers.ControllerManagerStub
import com.github.xpenatan.gdx.teavm.backends.shared.config.AssetFileHandle
import com.github.xpenatan.gdx.teavm.backends.shared.config.compiler.TeaCompiler
import com.github.xpenatan.gdx.teavm.backends.web.config.backend.WebBackend
import org.teavm.vm.TeaVMOptimizationLevel
import java.io.File

fun main(args: Array<String>) {
    TeaCompiler(WebBackend().setStartJettyAfterBuild(false).setHtmlTitle("Super Racer"))
        .addAssets(AssetFileHandle(args[0]))
        // Controllers creates its manager by name, which TeaVM resolves only for listed classes.
        .addReflectionClass(ControllerManagerStub::class.java)
        .setOptimizationLevel(TeaVMOptimizationLevel.SIMPLE)
        .setMainClass("game.WebLauncherKt")
        .setObfuscated(false)
        .build(File(args[1]))
}
