/*
 * Loads the six faces from internal env files without mipmaps. It then binds the result to the
 * active unit, generates a mip chain in GL and sets trilinear minification.
 */
package game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture

// Faces are read from env/<name>0.png to env/<name>5.png.
internal fun cubemap(name: String): Cubemap {
    val faces = List(6) { Gdx.files.internal("env/$name$it.png") }
    return Cubemap(
        faces[0], faces[1],
        faces[2], faces[3],
        faces[4], faces[5],
        false,
    ).apply {
        bind()
        Gdx.gl.glGenerateMipmap(GL20.GL_TEXTURE_CUBE_MAP)
        unsafeSetFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear, true)
    }
}
