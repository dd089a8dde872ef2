/**
 * Serves as an empty abstract superclass of MusicPlayer, adding no fields or methods.
 */
abstract class SoundBase {
}
