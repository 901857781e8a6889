/**
 * StageManager under another name.
 */
class UiLayout extends StageManager {
}
