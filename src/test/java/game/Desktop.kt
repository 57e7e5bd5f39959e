package game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Work for the GL thread. Kept outside [Desktop], which that thread must not wait to initialise. */
private val tasks = LinkedBlockingQueue<Runnable>()

private fun startWindow() {
    val ready = CompletableFuture<Unit>()
    thread(isDaemon = true, name = "gl") {
        Lwjgl3Application(object : ApplicationAdapter() {
            override fun create() { ready.complete(Unit) }
            override fun render() { while (true) (tasks.poll() ?: break).run() }
        }, Lwjgl3ApplicationConfiguration().apply { setWindowedMode(1280, 720); setTitle("test") })
    }
    ready.get(60, TimeUnit.SECONDS)
}

/** One LWJGL3 window for the whole test run (under Xvfb): [gl] runs test code on its GL thread. */
object Desktop {
    init { startWindow() }

    fun <T> gl(block: () -> T): T {
        if (Thread.currentThread().name == "gl") return block()
        val result = CompletableFuture<T>()
        tasks.add { try { result.complete(block()) } catch (e: Throwable) { result.completeExceptionally(e) } }
        return try { result.get(10, TimeUnit.MINUTES) } catch (e: ExecutionException) { throw e.cause!! }
    }
}
