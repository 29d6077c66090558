/*
 * Keeps several colour variants of one image, decoded from a packed byte block, and draws the
 * current one by its top-left corner. load must run before setVariant or draw, since both read
 * images. setVariant also caches that variant's width and height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Image sheet with colour variants: u8 count, then per variant a u32 big-endian length and PNG bytes. */
class GlyphRenderer {
    Image[] images;
    Image image;
    int width;
    int height;

    GlyphRenderer() {
    }

    void load(byte[] data, int off) {
        int n = data[off++] & 0xFF;
        images = new Image[n];
        for (int i = 0; i < n; i++) {
            int len = (data[off] & 0xFF) << 24 | (data[off + 1] & 0xFF) << 16
                    | (data[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
            off += 4;
            images[i] = Image.createImage(data, off, len);
            off += len;
        }
        setVariant(0);
    }

    void setVariant(int n) {
        // An index past the end picks the last variant, so 5 with 3 images gives images[2].
        image = images[n < images.length ? n : images.length - 1];
        width = image.getWidth();
        height = image.getHeight();
    }

    void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
