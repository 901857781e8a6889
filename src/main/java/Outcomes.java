/**
 * Car under another name.
 */
class Outcomes extends Car {
}
