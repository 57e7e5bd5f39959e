/*
 * The garage's catalogue of fittings: each part sits in one section, with its options, the first
 * being the standard a profile with nothing stored reads. Option ids read elsewhere:
 * FINISH: Finish names lowercased. TINT: limo, smoke, dark. STRIPE: none, single, twin.
 * WHEEL: stock or a rim in cars/rims.car (mesh, split, turbine). SIZE: standard, plus1, plus2,
 * plus3 (inches added to the rim). TYRE: the keys of TYRES. RIDE: stock, lowered, raised, lifted.
 * FENDERS: none, paint, trim. EXHAUST: stock, quad, centre, sidepipes; KIT: none, rack,
 * each bringing the kit of the same name.
 */
package game

/** A fitting slot: its [group], [label], [icon], [options] and the yaw [angle] it is shown at. */
enum class Part(
    val group: Group, val label: String, val icon: String,
    val options: List<Option>, val angle: Float? = null,
) {
    PAINT(Group.PAINT, "Paint", "palette", colours(
        "Red" to "b3121d", "Tangerine" to "ff7a1a", "Gold" to "d9a830", "Lime" to "9ee02c",
        "Green" to "1d6b3c", "Sky" to "74bdf0", "Blue" to "1c4fb8", "Purple" to "5a2a8c",
        "Black" to "16181c", "Silver" to "b8bcc2", "Pearl" to "ece8de")),
    FINISH(Group.PAINT, "Finish", "sparkles", Finish.entries.map { Option(it.name.lowercase(), it.label) }),
    ACCENT(Group.PAINT, "Accent", "brush", colours(
        "Black" to "101216", "Silver" to "b8bcc2", "White" to "e8e8e8", "Red" to "c01818", "Gold" to "c9a23a")),
    STRIPE(Group.PAINT, "Stripes", "columns-2", listOf(none, Option("single", "Single"), Option("twin", "Twin")), 160f),
    TINT(Group.PAINT, "Window tint", "sun-dim",
        listOf(Option("limo", "Limo"), Option("smoke", "Light smoke"), Option("dark", "Dark smoke"))),
    WHEEL(Group.WHEELS, "Wheels", "disc-3",
        listOf(stock, Option("mesh", "Mesh"), Option("split", "Split"), Option("turbine", "Turbine")), 90f),
    SIZE(Group.WHEELS, "Rim size", "ruler", listOf(Option("standard", "Standard"),
        Option("plus1", "+1 inch", gain = gain(push = -.2f, grip = .4f)),
        Option("plus2", "+2 inch", gain = gain(push = -.4f, grip = .7f)),
        Option("plus3", "+3 inch", gain = gain(push = -.6f, grip = .9f, brake = .5f))), 90f),
    TYRE(Group.WHEELS, "Tyres", "circle-dot", listOf(Option("road", "Road"),
        Option("slick", "Slick", gain = gain(top = .5f, grip = 1.5f, brake = 1f)),
        Option("white", "Whitewall", gain = gain(grip = -.3f)),
        Option("terrain", "All-terrain", gain = gain(top = -1f, grip = -.6f, brake = -.5f)),
        Option("mud", "Mud", gain = gain(top = -1.5f, push = -.3f, grip = -1f, brake = -1f)),
        Option("monster", "Monster", gain = gain(top = -2f, push = -.5f, grip = -1.5f, brake = -2f))), 90f),
    RIM(Group.WHEELS, "Rim colour", "disc", colours(
        "Gunmetal" to "2a2c30", "Silver" to "c0c4c8", "Black" to "121316", "White" to "e8e8e8",
        "Gold" to "c9a23a", "Bronze" to "8a5a2b"), 90f),
    CALIPER(Group.WHEELS, "Calipers", "disc-2", colours(
        "Yellow" to "d8a400", "Red" to "c41b1b", "Blue" to "1f5fd0", "Black" to "151515", "Silver" to "b0b4b8"), 90f),
    RIDE(Group.SUSPENSION, "Ride height", "move-vertical", listOf(stock,
        Option("lowered", "Lowered", gain = gain(top = .5f, grip = .8f)),
        Option("raised", "Raised", gain = gain(grip = -.4f)),
        Option("lifted", "Lifted", gain = gain(top = -1f, grip = -1f))), 90f),
    FENDERS(Group.BODY, "Fenders", "shield", listOf(none,
        Option("paint", "Painted arches", gain = gain(grip = .3f)), Option("trim", "Wide arches", gain = gain(grip = .3f))), 60f),
    KIT(Group.BODY, "Extras", "package", listOf(none, kit("rack", "Roof rack", gain(top = -1.5f, grip = -.3f)))),
    EXHAUST(Group.ENGINE, "Exhaust", "flame", listOf(stock,
        kit("quad", "Quad", gain(top = 1f, push = .4f)),
        kit("centre", "Centre", gain(top = .6f, push = .6f)),
        kit("sidepipes", "Side pipes", gain(top = .4f, push = .9f))), 30f),
    LAMPS(Group.LIGHTS, "Headlamps", "lightbulb", colours(
        "White" to "e6f2ff", "Warm" to "ffd9a0", "Ice" to "a8d8ff", "Amber" to "ffb000"), 160f),
    GLOW(Group.LIGHTS, "Underglow", "sun", listOf(none) + colours(
        "Blue" to "2a7fff", "Purple" to "a03cff", "Green" to "2cff7a", "Red" to "ff2a3c"));

    /** What a profile with nothing stored reads. */
    val standard get() = options[0]

    /** The options [model] can take: a kit only where its kit file has that part. */
    fun optionsFor(model: CarModel) = options.filter { o -> o.kits.all { it in model.kits } }
}

/** The unmodified choice. */
private val stock = Option("stock", "Stock")

/** An option bringing the kit part of the same [id]. */
private fun kit(id: String, label: String, gain: Performance) = Option(id, label, gain = gain, kits = listOf(id))
