/**
 * SoundManager under another name.
 */
class AudioDevice extends SoundManager {
}
