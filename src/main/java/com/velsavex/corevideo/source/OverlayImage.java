/*
 * Places one still image over video frames during a time window. The constructor turns the item's
 * canvas-centred position and width into fractions of the canvas. prepare resolves the file,
 * scales it to the output width, clips its placement to the screen and builds an optional opacity
 * mask from the alpha channel. drawOn then copies the result into each frame whose progress falls
 * inside the window. prepare must run before drawOn, and any exception in either sets failed,
 * after which drawOn returns at once.
 */
package com.velsavex.corevideo.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.support.AssetUtils;
import com.velsavex.corephoto.support.BitmapUtils;
import com.velsavex.corevideo.model.item.OverlayItem;
import com.xcsz.module.base.log.Logger;

import ext.cv.image.io.ImageLoader;

import java.io.File;
import java.io.IOException;

import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvCopy;
import static org.bytedeco.opencv.global.opencv_core.cvCreateImage;
import static org.bytedeco.opencv.global.opencv_core.cvGetSize;
import static org.bytedeco.opencv.global.opencv_core.cvRect;
import static org.bytedeco.opencv.global.opencv_core.cvReleaseImage;
import static org.bytedeco.opencv.global.opencv_core.cvResetImageROI;
import static org.bytedeco.opencv.global.opencv_core.cvSetImageROI;
import static org.bytedeco.opencv.global.opencv_core.cvSize;
import static org.bytedeco.opencv.global.opencv_core.cvSplit;
import static org.bytedeco.opencv.global.opencv_imgproc.THRESH_BINARY;
import static org.bytedeco.opencv.global.opencv_imgproc.cvThreshold;

public class OverlayImage {
    private float relX, relY, scale;
    private float startTime, endTime;
    private String path;
    private CvRect region;
    private IplImage image, mask;
    private boolean failed;

    public OverlayImage(OverlayItem overlayItem) {
        path = overlayItem.getPath();
        startTime = overlayItem.getStartTime();
        endTime = overlayItem.getEndTime();
        // The centre is measured from the canvas middle, so adding half the canvas moves it to a
        // left-edge origin before dividing; for a 1000-wide canvas, centerX -250 gives relX 0.25.
        relX = (overlayItem.getCenterX() + overlayItem.getCanvasWidth() / 2f) / overlayItem.getCanvasWidth();
        relY = (overlayItem.getCenterY() + overlayItem.getCanvasHeight() / 2f) / overlayItem.getCanvasHeight();
        // Overlay width as a fraction of canvas width: width 200 at scale 1.5 on a 1000-wide
        // canvas gives 0.3, so on a 720-wide screen the overlay is scaled to 216 pixels.
        scale = overlayItem.getWidth() * overlayItem.getScale() / overlayItem.getCanvasWidth();
    }

    private String resolvePath(Context context) throws IOException {
        // Paths under stickers/ are app assets, so they are copied to a cache file first because
        // decodeFile needs a real file path.
        if (path.startsWith("stickers/")) {// sticker
            File tmp = new File(context.getCacheDir(), ".sticker.png");
            AssetUtils.copyToFile(context, path, tmp.getAbsolutePath());
            return tmp.getAbsolutePath();
        } else {
            return path;
        }
    }

    /**
     * Frees the native colour and mask images made by prepare; either may be null if prepare
     * stopped early.
     */
    public void release() {
        if (image != null) cvReleaseImage(image);
        if (mask != null) cvReleaseImage(mask);
    }

    public void prepare(int screenWidth, int screenHeight, Context context) {
        try {
            String resolvedPath = resolvePath(context);
            float expectWidth = screenWidth * scale;
            Bitmap bitmap = BitmapFactory.decodeFile(resolvedPath);
            // A null bitmap means the file could not be decoded, and the overlay is then skipped
            // for every frame.
            if (bitmap == null) {
                failed = true;
                return;
            }
            float actualScale = expectWidth / bitmap.getWidth();
            Bitmap scaledBitmap = BitmapUtils.scale(bitmap, actualScale);
            // The scaled bitmap is written back to disk so OpenCV can load it, once here and once
            // unchanged below.
            String tempFile = new File(context.getCacheDir(), ".temp_overlay.png").getAbsolutePath();
            BitmapUtils.save(scaledBitmap, tempFile);
            image = ImageLoader.load(tempFile);
            int width = image.width();
            int height = image.height();
            // Top-left corner that centres the image on its relative point; width / 2 is integer
            // division.
            int left = (int) (relX * screenWidth - width / 2);
            int top = (int) (relY * screenHeight - height / 2);
            Logger.debug("VideoOverlayService", "left:" + left + " top:" + top + " scale:" + actualScale);
            int sx = 0, sy = 0;
            // Clipping against the left and top edges shifts the source start by the overhang.
            // With screen width 720, width 200 and relX 0.05, left is -64, so sx becomes 64, width
            // 136 and left 0.
            if (left < 0) {
                sx = -left;
                width += left;
                left = 0;
            }
            if (top < 0) {
                sy = -top;
                height += top;
                top = 0;
            }
            // Overhang on the right or bottom only shrinks the size; the source start stays where
            // it is.
            if ((left + width) > screenWidth) {
                width = screenWidth - left;
            }
            if ((top + height) > screenHeight) {
                height = screenHeight - top;
            }
            // region is where the visible part lands in the frame, and the ROI set on image
            // selects the matching part of the overlay, so both rectangles have the same size for
            // cvCopy.
            region = cvRect(left, top, width, height);
            Logger.debug("VideoOverlayService", "left:" + left + " top:" + top + "width:" + width + " height:" + height + " scale:" + actualScale);
            cvSetImageROI(image, cvRect(sx, sy, width, height));
            IplImage tmp = ImageLoader.loadWithFlags(tempFile, -1/*cv2.IMREAD_UNCHANGED*/);
            // Only a four-channel file has alpha; otherwise mask stays null and drawOn copies the
            // whole rectangle.
            if (tmp.nChannels() == 4) {
                IplImage alpha = cvCreateImage(cvGetSize(tmp), IPL_DEPTH_8U, 1);
                cvSplit(tmp, null, null, null, alpha);
                mask = cvCreateImage(cvSize(alpha.width(), alpha.height()), alpha.depth(), 1);
                // A threshold of 254 keeps only fully opaque pixels (alpha 255), so partly
                // transparent pixels are left out of the copy rather than blended.
                cvThreshold(alpha, mask, 254, 255, THRESH_BINARY);
                cvSetImageROI(mask, cvRect(sx, sy, width, height));
                cvReleaseImage(alpha);
            }
            cvReleaseImage(tmp);
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The window check is inclusive at both ends, and the frame's ROI is reset after the copy so
     * later drawing sees the full frame.
     */
    public void drawOn(IplImage input, float progress) {
        if (failed) return;
        try {
            if (!(progress >= startTime && progress <= endTime)) {
                return;
            }
            cvSetImageROI(input, region);
            if (mask != null) {
                cvCopy(image, input, mask);
            } else {
                cvCopy(image, input);
            }
            cvResetImageROI(input);
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
        }
    }
}
