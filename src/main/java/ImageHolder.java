/*
 * Wraps an lcdui Image in a holder whose public field can be reassigned, built by static factories
 * from encoded bytes, a blank size or ARGB pixels.
 */
import javax.microedition.lcdui.Image;

public final class ImageHolder {
    public Image image;

    /**
     * Decodes the first n bytes of the array, from offset 0, as encoded image data.
     */
    public static ImageHolder fromBytes(byte[] byArray, int n) {
        return new ImageHolder(Image.createImage(byArray, 0, n));
    }

    /**
     * Width n by height n2, giving a mutable image that can be drawn into.
     */
    public static ImageHolder createBlank(int n, int n2) {
        return new ImageHolder(Image.createImage(n, n2));
    }

    /**
     * Pixels are ARGB ints row by row; with bl false, alpha is ignored and every pixel is opaque.
     */
    public static ImageHolder fromRgb(int[] nArray, int n, int n2, boolean bl) {
        return new ImageHolder(Image.createRGBImage(nArray, n, n2, bl));
    }

    private ImageHolder(Image image) {
        this.image = image;
    }

    /**
     * Leaves image null until a caller assigns it.
     */
    public ImageHolder() {
    }
}
