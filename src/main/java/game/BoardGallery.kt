/*
 * Defines the photo source Billboards reads: ordered ids, reads by id, and a revision that changes
 * with the content; share returns null unless overridden.
 */
package game

import com.google.zxing.WriterException
import java.io.IOException

abstract class BoardGallery {
    abstract val revision: Int

    abstract fun ids(): List<Long>

    abstract fun canRestore(): Boolean

    abstract fun read(id: Long): BoardPhoto?

    abstract fun removeFromTv(id: Long, expectedRevision: Int): Boolean

    abstract fun restoreLogo()

    @Throws(WriterException::class, IOException::class)
    open fun share(): PhotoSession? = null

    protected fun defaultPhoto() = logo
}
