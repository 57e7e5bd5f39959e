/*
 * Lists paint finishes, each with a label and its metal, reflection and gloss amounts.
 */
package game

enum class Finish(val label: String, val metal: Float, val reflect: Float, val gloss: Float) {
    GLOSS("Gloss", 0f, .1f, 1f),
    METALLIC("Metallic", .5f, .12f, .92f),
    MATTE("Matte", .1f, .03f, .2f),
    CHROME("Chrome", 1f, .6f, 1f)
}
