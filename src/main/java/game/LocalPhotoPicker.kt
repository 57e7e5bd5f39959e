/*
 * A single-method interface, so a lambda can supply the photo-picking action.
 */
package game

fun interface LocalPhotoPicker { fun pickPhotos() }
