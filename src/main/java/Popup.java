/**
 * SoundManager under another name.
 */
class Popup extends SoundManager {
}
