/*
 * Checks YuvFrameDecoder on a 4x2 luma plane whose bytes equal their indices, so each output array
 * shows where every pixel went. It tests rotation by quarter and half turns, and cropping measured
 * in the rotated frame.
 */
package app.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.ImageFormat;
import android.graphics.Rect;

import com.google.zxing.PlanarYUVLuminanceSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YuvFrameDecoderTest {

    // A 4x2 luma plane: 0 1 2 3 / 4 5 6 7
    private final byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7};

    @Test
    public void rotatesTheLumaPlaneByQuarterAndHalfTurns() {
        // A quarter turn is clockwise: the first output row is the first input column read bottom
        // to top, 4 then 0.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3}, YuvFrameDecoder.rotateByDegrees(90, frame, 4, 2));
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0}, YuvFrameDecoder.rotateByDegrees(180, frame, 4, 2));
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4}, YuvFrameDecoder.rotateByDegrees(270, frame, 4, 2));
        // 45 is not a quarter turn, so the very same array instance comes back.
        assertSame(frame, YuvFrameDecoder.rotateByDegrees(45, frame, 4, 2));
    }

    @Test
    public void cropsARotatedFrameInItsRotatedAxes() {
        // Width and height are given in the unrotated frame, 4 by 2.
        YuvFrameDecoder decoder = new YuvFrameDecoder(frame, 4, 2, ImageFormat.NV21, 90);
        // The turned frame is 2 wide and 4 tall: 4 0 / 5 1 / 6 2 / 7 3; the crop takes rows 1 and 2.
        decoder.setCropRect(new Rect(0, 1, 2, 3));
        PlanarYUVLuminanceSource source = decoder.toFrame();
        // The source takes its size from the 2x2 crop, not from the 4x2 frame.
        assertEquals(2, source.getWidth());
        assertEquals(2, source.getHeight());
        assertArrayEquals(new byte[]{5, 1, 6, 2}, source.getMatrix());
    }
}
