package game

/** A car in the catalog: its id, label, model file, base performance and engine tune. */
data class CarSpec(
    val id: String,
    val label: String,
    val file: String,
    val base: Performance,
    val engine: EngineTune,
)
