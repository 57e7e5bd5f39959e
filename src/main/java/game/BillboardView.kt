/*
 * Shows and edits the photo billboards of the current scene, letting the player add photos through
 * a file picker or a shared QR-code session, remove photos, hide the logo and restore it. Each
 * frame first compares the gallery's revision with the photo store's revision and refreshes on a
 * mismatch. It then handles input, with a pending confirmation taking priority, and finally draws
 * either the gallery or the confirmation panel. Focus moves between the photo grid, the code
 * control and the restore control. The selected index is kept within the list by refresh whenever
 * the list changes.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ScreenUtils
import com.google.zxing.common.BitMatrix
import java.io.IOException

internal class BillboardView(private val app: App, share: Boolean = true) : View {
    private val boards = app.scene.billboards
    private val picker = boards.photos as? LocalPhotoPicker
    private var session: PhotoSession? = null
    /**
     * Which control OK acts on; refresh and navigate keep it on one that can be used.
     */
    private var focus = Focus.PHOTO
    /**
     * Index into boards.ids, not an id; the grid shows six per page as two rows of three.
     */
    private var selected = 0
    private var notice = ""
    /**
     * Seconds the notice stays visible; frame subtracts dt and drawGallery shows the notice while
     * this is positive.
     */
    private var remaining = 0f
    private var confirming = false
    /**
     * Which confirmation button is highlighted: true means the remove or hide button, false means
     * cancel.
     */
    private var remove = false
    private var canRestore = false

    private enum class Focus { PHOTO, CODE, RESTORE }

    init {
        refresh()
        // A local picker needs no QR session, so its control takes focus over whatever refresh
        // chose.
        if (picker != null) focus = Focus.CODE
        if (share) start()
    }

    private fun refresh() {
        // Logo entries have negative ids and photos non-negative ones, so the sign tells which
        // kind the gallery shows.
        val previous = boards.ids.getOrNull(selected)
        boards.refresh()
        canRestore = boards.photos.canRestore()
        // Keep the same entry selected while the gallery still shows the same kind of entries (logo or photos).
        selected = if (boards.ids.isNotEmpty() && previous != null && (previous < 0L) == (boards.ids.first() < 0L)) {
            // If the entry vanished, the index is clamped: with ids [5, 7, 9] and 7 selected
            // (index 1), a refresh to [5, 9] gives indexOf -1, then min(1, 1) = 1, which selects
            // 9.
            boards.ids.indexOf(previous)
                .takeIf { it >= 0 }
                ?: selected.coerceAtMost(boards.ids.lastIndex)
        } else 0
        focus = when {
            // An empty gallery cannot hold PHOTO focus, so focus falls to restore when that is
            // offered, otherwise to the code control.
            boards.ids.isEmpty() -> if (canRestore) Focus.RESTORE else Focus.CODE
            focus == Focus.RESTORE && !canRestore -> Focus.PHOTO
            else -> focus
        }
    }

    private fun notify(message: String) {
        notice = message
        remaining = 3f
    }

    /**
     * Closes any existing session first, so at most one is open. If share throws, session stays
     * null, and the panel then shows the no Wi-Fi message with a retry button.
     */
    fun start() {
        stop()
        try {
            session = boards.photos.share()
        } catch (e: Exception) {
            stop()
            Gdx.app.error("Billboards", "Cannot start photo sharing", e)
        }
    }

    fun stop() {
        session?.close()
        session = null
    }

    override fun frame(dt: Float): View {
        remaining -= dt
        // A revision mismatch means the photo store changed since the last refresh, possibly from
        // another device through the share session.
        val changed = boards.revision != boards.photos.revision
        if (changed) {
            app.ui.pointer?.clear()
            refresh()
            notify("PHOTOS UPDATED")
        }

        when {
            // A change can shift the entry under the selected index, so an open confirmation is
            // dropped rather than applied to a different photo.
            confirming && (changed || app.pads.hit(Key.BACK)) -> confirming = false
            app.pads.hit(Key.BACK) -> {
                stop()
                boards.refresh()
                return HomeView(app, HomeItem.BILLBOARDS)
            }
            confirming -> {
                // Two-way choice: index 1 is the remove button, index 0 is cancel.
                remove = app.moveAcross(if (remove) 1 else 0, 2) == 1
                if (app.pads.hit(Key.OK)) {
                    confirming = false
                    if (remove) edit {
                        val id = boards.ids[selected]
                        // The gallery revision goes with the request; on false, the notice reports
                        // an update rather than a removal.
                        if (boards.photos.removeFromTv(id, boards.revision)) {
                            if (id < 0) "LOGO HIDDEN" else "PHOTO REMOVED"
                        } else "PHOTOS UPDATED"
                    }
                }
            }
            // OK is ignored on a frame where the list was just refreshed, since the selection may
            // now point at another entry.
            !changed && app.pads.hit(Key.OK) -> when (focus) {
                Focus.PHOTO -> {
                    confirming = true
                    remove = false
                }
                Focus.CODE -> {
                    if (picker != null) picker.pickPhotos() else start()
                    // The notice appears only when a session exists afterwards, so a failed
                    // restart stays silent.
                    if (session != null) notify("NEW CODE READY")
                }
                Focus.RESTORE -> edit {
                    boards.photos.restoreLogo()
                    "LOGO RESTORED"
                }
            }
            else -> navigate()
        }

        ScreenUtils.clear(Ink.black)
        val ui = app.ui
        ui.begin()
        ui.band(0f, 0f, UI_W, UI_H, Ink.clear, 0f, SKY, true)
        for (i in 0..2) {
            ui.band(60f + i * 15f, 610f, 9f, 53f, if (i == 2) Ink.hot else Ink.yellow)
        }
        ui.text(ui.title, "BILLBOARDS", 127f, 637f)
        if (confirming) drawConfirmation(ui) else drawGallery(ui)
        ui.end()
        return this
    }

    /**
     * Every gallery edit goes through here: the action's returned string becomes the notice, and
     * an IOException becomes an error notice. refresh runs either way so selection and focus match
     * the new list.
     */
    private fun edit(action: () -> String) {
        try {
            notify(action())
        } catch (e: IOException) {
            Gdx.app.error("Billboards", "Cannot update gallery", e)
            notify("COULD NOT SAVE CHANGES")
        }
        refresh()
    }

    private fun navigate() {
        val pads = app.pads
        val before = Pair(focus, selected)
        val last = boards.ids.lastIndex
        when (focus) {
            Focus.PHOTO -> when {
                pads.hit(Key.LEFT) -> {
                    // Index 0 and indices 3, 9, 15 and so on start a row on the grid's left edge,
                    // so LEFT leaves the grid. Indices 6, 12 and so on step back onto the previous
                    // page.
                    if (selected == 0 || selected % GALLERY_PAGE_SIZE == COLUMNS) focus = Focus.CODE else selected--
                }
                // Wraps from the last photo back to the first.
                pads.hit(Key.RIGHT) -> selected = (selected + 1) % (last + 1)
                pads.hit(Key.UP) && selected >= COLUMNS -> selected -= COLUMNS
                pads.hit(Key.DOWN) -> {
                    // Rows hold three. With 5 photos (last 4), index 1 in row 0 moves to
                    // min(4, 4) = 4, while any index in row 1 leaves the grid.
                    val row = selected / COLUMNS
                    val lastRow = last / COLUMNS
                    if (row < lastRow) selected = (selected + COLUMNS).coerceAtMost(last)
                    else focus = if (canRestore) Focus.RESTORE else Focus.CODE
                }
            }
            Focus.CODE -> if (pads.hit(Key.RIGHT) || pads.hit(Key.UP)) {
                focus = if (last >= 0) Focus.PHOTO else if (canRestore) Focus.RESTORE else Focus.CODE
            }
            Focus.RESTORE -> when {
                pads.hit(Key.LEFT) -> focus = Focus.CODE
                pads.hit(Key.UP) && last >= 0 -> focus = Focus.PHOTO
            }
        }
        // Plays the tick only when focus or selection actually changed, not on every key.
        if (focus != before.first || selected != before.second) app.sounds.tick()
    }

    private fun drawGallery(ui: Ui) {
        val count = boards.ids.size
        val page = selected / GALLERY_PAGE_SIZE
        // Rounds up: 7 photos give (7 + 5) / 6 = 2 pages.
        val pages = (count + 5) / GALLERY_PAGE_SIZE
        if (remaining > 0f) ui.text(ui.body, notice, 1224f, 635f, Ink.green, Align.right)
        ui.rect(437f, 108f, 1f, 463f, Ink.line)

        val qr = session?.code
        if (picker != null) {
            ui.icon("photo", 230f, 415f, 90f, Ink.soft)
            ui.text(ui.action, "ADD PHOTOS", 230f, 322f, Ink.white, Align.center)
            ui.text(ui.small, "Saved in this browser.", 230f, 272f, Ink.soft, Align.center)
        } else if (qr != null) {
            ui.text(ui.action, "SCAN TO ADD PHOTOS", 230f, 554f, Ink.white, Align.center)
            drawCode(ui, qr)
        } else {
            ui.icon("photo", 230f, 415f, 90f, Ink.soft)
            ui.text(ui.action, "NO WI-FI", 230f, 322f, Ink.white, Align.center)
            ui.text(ui.small, "Connect to your home network.", 230f, 272f, Ink.soft, Align.center)
        }
        if (picker != null) {
            control(ui, 66f, 133f, 328f, "CHOOSE FILES", focus == Focus.CODE, "photo")
            ui.target(60f, 104f, 341f, 58f) {
                focus = Focus.CODE
                picker.pickPhotos()
            }
        } else {
            control(ui, 66f, 133f, 328f, if (qr == null) "RETRY" else "NEW CODE", focus == Focus.CODE, "rotate-cw")
        }

        // The gallery holds either logo entries or photos, and the first id's sign decides which
        // labels to use.
        val editingLogo = boards.ids.firstOrNull()?.let { it < 0L } == true
        ui.text(ui.action, if (editingLogo) "DEFAULT BILLBOARD" else "YOUR PHOTOS", 480f, 554f)
        if (count > 0) {
            val start = page * GALLERY_PAGE_SIZE
            val end = minOf(start + GALLERY_PAGE_SIZE, count)
            val shown = end - start
            val status = if (pages > 1) "PAGE ${page + 1} OF $pages     /     " else ""
            ui.text(ui.small, status + "${selected + 1} of $count", 1224f, 554f, Ink.soft, Align.right)
            val gap = 21f
            // Cells share the 765-wide area: two photos give 765 / 2 - 21 = 361.5 each. A page
            // with more than three photos uses the width for three and two rows 148 tall, placed
            // 168 apart.
            val width = (765f / minOf(shown, COLUMNS) - gap)
            val height = if (shown <= COLUMNS) 316f else 148f
            // The loop variable is a position in boards.ids, compared directly with selected.
            for (index in start until end) {
                val position = index - start
                val x = 480f + (position % COLUMNS) * (width + gap)
                val y = 512f - height - (position / COLUMNS) * 168f
                val active = focus == Focus.PHOTO && index == selected
                val frame = if (active) 6f else 1f
                ui.rect(x - frame, y - frame, width + frame * 2f, height + frame * 2f, if (active) Ink.yellow else Ink.line)
                ui.rect(x, y, width, height, Ink.black)
                preview(ui, index, x + width / 2f, y + height / 2f, width, height)
                if (ui.web) ui.target(x, y, width, height) {
                    selected = index
                    focus = Focus.PHOTO
                    // A click selects this entry and then reuses the OK branch in frame by tapping
                    // Key.OK, instead of opening the confirmation here.
                    app.pads.tap(Key.OK)
                }
            }
            if (ui.web) {
                ui.text(ui.small, if (editingLogo) "Click the logo to hide it." else "Click a photo to preview or remove it.", 480f, 133f, Ink.soft, 0)
                ui.pageButtons(1108f, 133f, page, pages) {
                    // Jumps to the first photo of the chosen page.
                    selected = it * GALLERY_PAGE_SIZE
                    focus = Focus.PHOTO
                }
            } else if (focus == Focus.PHOTO) {
                ui.icon("trash", 493f, 133f, 29f, Ink.yellow)
                ui.text(ui.body, ui.selectKey + if (editingLogo) " to hide logo" else " to remove photo", 522f, 133f, Ink.yellow, 0)
            }
        } else {
            ui.icon("photo", 852f, 410f, 70f, Ink.soft)
            ui.text(ui.action, "NO PHOTOS", 852f, 333f, Ink.white, Align.center)
            ui.text(ui.small, "Your road has no photo billboards.", 852f, 286f, Ink.soft, Align.center)
        }
        if (canRestore) {
            control(ui, 907f, 133f, 313f, "RESTORE LOGO", focus == Focus.RESTORE, null)
            if (ui.web) ui.target(901f, 104f, 325f, 58f) {
                focus = Focus.RESTORE
                app.pads.tap(Key.OK)
            }
        }
        if (ui.web) {
            ui.footer("", "Choose one or more images.")
            ui.backButton("HOME") { app.pads.tap(Key.BACK) }
        } else {
            ui.footer(
                "${ui.arrows}    Move      ${ui.selectKey}    Select      ${ui.backKey}    Home",
                if (qr != null) "Use the same Wi-Fi. Anyone with the link can edit until you leave."
                else "Manage photos offline",
            )
        }
    }

    private fun drawConfirmation(ui: Ui) {
        val logo = boards.ids[selected] < 0
        // Draws the entry at the selected index; frame sets confirming only while that index is in
        // the list.
        preview(ui, selected, 349f, 352f, 556f, 442f)
        ui.text(ui.action, if (logo) "HIDE LOGO?" else "REMOVE THIS PHOTO?", 690f, 461f)
        ui.text(ui.body, if (logo) "You can restore it later." else "This deletes the game's copy.", 690f, 393f)
        ui.text(ui.small, if (logo) "Choose Restore logo to bring it back." else "The original stays on your device.", 690f, 353f, Ink.soft, 0)
        control(ui, 690f, 245f, 238f, "CANCEL", !remove, null)
        control(ui, 954f, 245f, 238f, if (logo) "HIDE" else "REMOVE", remove, "trash")
        if (ui.web) {
            ui.target(684f, 216f, 251f, 58f) { app.pads.tap(Key.BACK) }
            ui.target(948f, 216f, 251f, 58f) {
                // A click on the remove button sets the choice before the OK tap, so frame
                // performs the removal.
                remove = true
                app.pads.tap(Key.OK)
            }
        }
        ui.footer("LEFT / RIGHT    Choose      ${ui.selectKey}    Confirm      ${ui.backKey}    Cancel", "")
    }

    private fun preview(ui: Ui, index: Int, cx: Float, cy: Float, width: Float, height: Float) {
        val image = boards.texture(index)
        if (image == null) {
            ui.icon("photo", cx, cy, 50f, Ink.soft)
            return
        }
        // Fits the image inside the box and keeps its proportions: a 1000×500 image in 556×442
        // uses min(0.556, 0.884), which draws it at 556×278, centred.
        val scale = minOf(width / image.width, height / image.height)
        val drawWidth = image.width * scale
        val drawHeight = image.height * scale
        ui.batch.draw(image, cx - drawWidth / 2f, cy - drawHeight / 2f, drawWidth, drawHeight)
    }

    /**
     * Here y is the vertical centre of the 54-tall band, and x + width / 2 is its horizontal
     * centre. With a symbol, the icon sits left of the label and the label moves 18 to the right.
     */
    private fun control(ui: Ui, x: Float, y: Float, width: Float, label: String, active: Boolean, symbol: String?) {
        val color = if (active) Ink.black else Ink.white
        ui.band(x - 5f, y - 27f, width, 54f, if (active) Ink.yellow else Ink.line)
        val center = x + width / 2f
        val textX = if (symbol == null) center else {
            val shift = ui.width(ui.body, label) / 2f + 7f
            ui.icon(symbol, center - shift, y, 26f, color)
            center + 18f
        }
        ui.text(ui.body, label, textX, y, color, Align.center)
    }

    private fun drawCode(ui: Ui, qr: BitMatrix) {
        // Whole pixels per module so the code stays sharp.
        val scale = (328 / qr.width).toFloat()
        val side = qr.width * scale
        val x = 230f - side / 2f
        // This y is the square's top edge, so rows are drawn downward from it.
        val y = 354f + side / 2f
        // The white square forms the light background and quiet zone behind the black modules.
        ui.rect(x, y - side, side, side, Ink.white)
        for (row in 0 until qr.height) {
            for (column in 0 until qr.width) {
                if (qr[column, row]) {
                    ui.rect(x + column * scale, y - (row + 1) * scale, scale, scale, Color.BLACK)
                }
            }
        }
    }
}

/*
 * Holds gallery layout constants.
 */
internal val SKY = Color.valueOf("203244")

private const val COLUMNS = 3
const val GALLERY_PAGE_SIZE = 6
