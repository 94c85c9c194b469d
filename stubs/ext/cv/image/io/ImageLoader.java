// Stand-in for an outside OpenCV helper (not served by any registry): reads an image file into an
// IplImage that owns its pixels (callers release it with cvReleaseImage).
package ext.cv.image.io;

import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.Mat;

public class ImageLoader {

    public static IplImage load(String path) {
        return loadWithFlags(path, opencv_imgcodecs.IMREAD_COLOR);
    }

    public static IplImage loadWithFlags(String path, int flags) {
        Mat m = opencv_imgcodecs.imread(path, flags);
        if (m.empty()) {
            return null;
        }
        // cvCloneImage, not clone(): a clone() would also be freed by JavaCPP's deallocator after the caller's release
        return opencv_core.cvCloneImage(new OpenCVFrameConverter.ToIplImage().convert(new OpenCVFrameConverter.ToMat().convert(m)));
    }
}
