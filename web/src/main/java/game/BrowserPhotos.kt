/*
 * The browser's billboard gallery. BoardPhotos keeps the rules (ids, revision, the default logo,
 * hiding and restoring it, a removal refused on a stale revision) over TeaVM's in-memory files,
 * and after every change the folder is copied into Gdx.files.local, which the web backend keeps in
 * the browser's IndexedDB, so the photos survive a reload. pickPhotos opens the browser's file
 * chooser; each image is scaled down to fit PHOTO_EDGE, keeping its shape, and saved as a
 * BoardPhoto. share stays null: the web offers no QR session.
 */
package game

import com.badlogic.gdx.Gdx
import org.teavm.jso.JSBody
import org.teavm.jso.JSFunctor
import org.teavm.jso.JSObject
import org.teavm.jso.typedarrays.Int8Array
import java.io.File
import java.nio.ByteBuffer

class BrowserPhotos : BoardGallery(), LocalPhotoPicker {
    private val directory = File("/billboards")

    // Built on first use: the launcher creates the gallery before the backend has loaded the
    // browser's stored files.
    private val photos by lazy {
        directory.mkdirs()
        kept().list().forEach { directory.resolve(it.name()).writeBytes(it.readBytes()) }
        BoardPhotos(directory)
    }

    override val revision get() = photos.revision

    override fun ids() = photos.ids()

    override fun canRestore() = photos.canRestore()

    override fun read(id: Long) = photos.read(id)

    override fun removeFromTv(id: Long, expectedRevision: Int) = photos.removeFromTv(id, expectedRevision).also { keep() }

    override fun restoreLogo() {
        photos.restoreLogo()
        keep()
    }

    override fun pickPhotos() = choose(PHOTO_EDGE) { width, height, rgba ->
        photos.save(BoardPhoto(ByteBuffer.allocate(PHOTO_HEADER + rgba.length).putInt(width).putInt(height)
            .put(rgba.copyToJavaArray()).array()))
        keep()
    }

    /** Files are never rewritten under the same name, so new names are written and gone ones deleted. */
    private fun keep() {
        val kept = kept()
        val names = directory.list().orEmpty()
        kept.list().filter { it.name() !in names }.forEach { it.delete() }
        names.filter { !kept.child(it).exists() }.forEach { kept.child(it).writeBytes(directory.resolve(it).readBytes(), false) }
    }

    private fun kept() = Gdx.files.local("billboards")
}

@JSFunctor
private fun interface Picked : JSObject {
    fun photo(width: Int, height: Int, rgba: Int8Array)
}

/** Opens the file chooser for images; each chosen file is decoded, drawn at most edge pixels on its long side and handed over as RGBA. */
@JSBody(params = ["edge", "picked"], script = """
    var input = document.createElement('input');
    input.type = 'file';
    input.accept = 'image/*';
    input.multiple = true;
    input.onchange = function() {
        Array.prototype.forEach.call(input.files, function(file) {
            createImageBitmap(file).then(function(image) {
                var scale = Math.min(1, edge / Math.max(image.width, image.height));
                var width = Math.max(1, Math.round(image.width * scale));
                var height = Math.max(1, Math.round(image.height * scale));
                var canvas = document.createElement('canvas');
                canvas.width = width;
                canvas.height = height;
                var context = canvas.getContext('2d');
                context.drawImage(image, 0, 0, width, height);
                picked(width, height, new Int8Array(context.getImageData(0, 0, width, height).data.buffer));
            });
        });
    };
    input.click();
""")
private external fun choose(edge: Int, picked: Picked)
