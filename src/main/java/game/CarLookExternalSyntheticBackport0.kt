/*
 * Declares an empty class that has no members, state or behaviour.
 */
package game

class `CarLook$$ExternalSyntheticBackport0`
