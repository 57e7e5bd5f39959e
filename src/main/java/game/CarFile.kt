/*
 * Groups a car's parts by name, its JSON info and named reach bounds.
 */
package game

import com.badlogic.gdx.utils.JsonValue

class CarFile(val parts: Map<String, List<CarPart>>, val info: JsonValue, val bounds: Map<String, Reach>)
