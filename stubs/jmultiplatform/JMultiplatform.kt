/*
 * Stand-in for com.github.xpenatan:jMultiplatform, which gdx-teavm's backend-web needs but no public
 * registry serves. Own code, only the members backend-web calls: the one shared instance, its map,
 * and put, which keeps the value under its key (the web backend files its script and asset URLs
 * there).
 */
package com.github.xpenatan.jmultiplatform.core

class JMultiplatform private constructor() {
    val map = JPlatformMap()

    companion object {
        private val instance = JMultiplatform()

        @JvmStatic
        fun getInstance() = instance
    }
}

class JPlatformMap {
    private val values = HashMap<String, Any?>()

    fun put(key: String, value: Any?) {
        values[key] = value
    }
}
