// Stand-in for an outside OpenCV helper (not served by any registry): an RGB colour as a BGR CvScalar.
package ext.opencv.image.helper;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.CvScalar;

public class ColorUtils {

    public static CvScalar toScalar(int r, int g, int b) {
        return opencv_core.cvScalar(b, g, r, 0);
    }
}
