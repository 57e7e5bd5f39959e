package game

/** A menu entry: the icon drawn beside its label. */
class Button(val icon: String, val label: String)
