/**
 * Copies Screen.topInset once, when the interface first initializes.
 */
interface Insets {
    int inset_1 = Screen.topInset;
}
