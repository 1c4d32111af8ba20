/*
 * Wraps one camera frame of YUV bytes together with its size, image format and rotation. toFrame
 * rotates the luminance plane and passes the crop area to ZXing as a PlanarYUVLuminanceSource.
 * decodeThumbnail compresses the crop to JPEG, decodes a downsampled Bitmap and rotates it.
 * setCropRect must be called before either of them, since both read cropRect.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

import com.google.zxing.PlanarYUVLuminanceSource;

public class YuvFrameDecoder {
    private int width;
    private int height;
    private int rotation;
    private int format;
    private byte data[];
    private Rect cropRect;

    public YuvFrameDecoder(
            byte[] data,
            int width,
            int height,
            int format,
            int rotation) {

        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation=rotation;
        this.format=format;

        // Only the luminance plane is checked: data must hold at least width*height bytes.
        if (width * height > data.length) {
            throw new IllegalArgumentException(
                    "Image data does not match the resolution. " + width + "x" + height + " > " + data.length);
        }
    }

    /**
     * cropRect is given in rotated coordinates, so for 90 or 270 its x and y are swapped to
     * address the unrotated buffer: (10, 20, 110, 220) becomes (20, 10, 220, 110). The JPEG uses
     * quality 90, and inSampleSize divides each side, so 4 gives a quarter of the width and
     * height.
     */
    private Bitmap decodeCrop(Rect cropRect, int scaleDownBy) {
        Bitmap bmp = null;
        Rect bufferRect=cropRect;
        if (isRotated())
            bufferRect=new Rect(cropRect.top,cropRect.left,cropRect.bottom,cropRect.right);

        YuvImage image = new YuvImage(data, format, width, height, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compressToJpeg(bufferRect, 90, baos);

        byte[] jpegData = baos.toByteArray();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scaleDownBy;
        bmp=BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opts);

        if (rotation!=0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),matrix, false);
        }

        return bmp;
    }

    /**
     * Reverses the width*height luminance bytes, which gives the half turn. Chroma bytes are not
     * copied.
     */
    public static byte[] rotate180(byte[] input, int width, int height) {
        byte[] output = new byte[width * height];

        int len = output.length - 1;

        for (int y = 0; y < output.length; y++)
            output[len--] = input[y];

        return output;
    }

    /**
     * Uses the same traversal as rotate90 but fills the output from the end, giving the opposite
     * quarter turn: the 3x2 frame abc/def becomes cf/be/ad.
     */
    public static byte[] rotate270(byte[] input, int width, int height) {
        byte[] output = new byte[width * height];

        int len = output.length - 1;

        for (int x = 0; x < width; x++)
            for (int y = height - 1; y >= 0; y--)
                output[len--] = input[(y * width) + x];

        return output;
    }

    /**
     * Walks the columns left to right and each column bottom to top, so each output row is height
     * bytes wide. The 3x2 frame abc/def becomes da/eb/fc, a clockwise quarter turn.
     */
    public static byte[] rotate90(byte[] input, int width, int height) {
        byte[] output = new byte[width * height];

        int i = 0;

        for (int x = 0; x < width; x++)
            for (int y = height - 1; y >= 0; y--)
                output[i++] = input[(y * width) + x];

        return output;
    }

    /**
     * Angles other than 90, 180 and 270 return the input array itself, not a copy.
     */
    public static byte[] rotateByDegrees(int degrees, byte[] input, int width, int height) {
        switch (degrees) {
            case 90:
                return rotate90(input, width, height);
            case 180:
                return rotate180(input, width, height);
            case 270:
                return rotate270(input, width, height);
            default:
                return input;
        }
    }

    public PlanarYUVLuminanceSource toFrame() {
        byte[] img=rotateByDegrees(rotation, data, width, height);

        // For 90 or 270 the rotated plane is height wide and width tall, so the sizes are swapped.
        // The crop must lie inside that rotated frame.
        if (isRotated())
            return new PlanarYUVLuminanceSource(img, height, width, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(),false);

        return new PlanarYUVLuminanceSource(img, width, height, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(),false);
    }

    public Bitmap decodeThumbnail(int scaleDownBy) {
        return decodeCrop(cropRect, scaleDownBy);
    }

    public boolean isRotated() {
        return (rotation % 180 != 0);
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }
}
