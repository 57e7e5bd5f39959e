/*
 * Fixes the Java class name and holds gallery layout constants.
 */
@file:JvmName("BillboardViewKt")

package game

import com.badlogic.gdx.graphics.Color

internal val SKY = Color.valueOf("203244")

private const val COLUMNS = 3
const val GALLERY_PAGE_SIZE = 6
