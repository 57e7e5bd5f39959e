package game

import com.badlogic.gdx.Gdx

val CARS: List<CarSpec> by lazy {
    listOf(
        CarSpec("porsche", "Porsche 911 Turbo", "porsche", Performance(50f, 7.5f, 7.5f, 23f),
            EngineTune(960f, 6800f, 0.37f, 0.58f, 0.80f, 1.12f)),
        CarSpec("m3", "BMW M3 E30", "m3", Performance(52f, 7.8f, 8.2f, 24f),
            EngineTune(1020f, 7500f, 0.32f, 0.50f, 0.69f, 0.88f, 1.13f)),
        CarSpec("mustang", "Ford Mustang 1965", "mustang", Performance(55f, 8.4f, 6.8f, 22f),
            EngineTune(900f, 5400f, 0.40f, 0.69f, 1.15f)),
        CarSpec("gclass", "Mercedes G-Class", "gclass", Performance(54f, 8.0f, 6.6f, 25f),
            EngineTune(930f, 5100f, 0.31f, 0.48f, 0.64f, 0.82f, 1.14f)),
        CarSpec("skyline", "Nissan Skyline GT-R", "skyline", Performance(59f, 9.4f, 8.4f, 27f),
            EngineTune(990f, 8100f, 0.31f, 0.48f, 0.66f, 0.82f, 0.97f, 1.16f)),
        CarSpec("urus", "Lamborghini Urus", "urus", Performance(62f, 9.6f, 7.6f, 28f),
            EngineTune(960f, 6600f, 0.27f, 0.42f, 0.56f, 0.70f, 0.84f, 0.98f, 1.17f)),
        CarSpec("ferrari", "Ferrari 458 Spider", "ferrari", Performance(66f, 10.6f, 8.8f, 30f),
            EngineTune(1140f, 9000f, 0.31f, 0.45f, 0.60f, 0.75f, 0.89f, 1.01f, 1.17f)),
        CarSpec("aventador", "Lamborghini Aventador", "aventador", Performance(71f, 11.5f, 9.2f, 32f),
            EngineTune(1080f, 8500f, 0.33f, 0.49f, 0.63f, 0.76f, 0.90f, 1.02f, 1.18f)),
    ).filter { Gdx.files.internal("cars/${it.file}.car").exists() }
}

/**
 * An unknown id falls back to the first car. If no model files exist, the list is empty and
 * first() throws.
 */
fun carSpec(id: String): CarSpec = CARS.find { it.id == id } ?: CARS.first()
