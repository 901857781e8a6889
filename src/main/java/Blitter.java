/**
 * Car under another name.
 */
class Blitter extends Car {
}
