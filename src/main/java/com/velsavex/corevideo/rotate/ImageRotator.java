/*
 * Rotates a 3-channel image clockwise by the sum of a device rotation and a preview rotation,
 * writing into a separate output image. rotate normalises the device angle and picks one helper
 * per device angle. Each helper switches on the preview angle and applies one copy, one double
 * flip, or a transpose followed by a flip. createRotatedImage allocates an output whose width and
 * height are swapped for quarter turns of the preview angle.
 */
package com.velsavex.corevideo.rotate;

import org.bytedeco.opencv.opencv_core.IplImage;

import static org.bytedeco.opencv.global.opencv_core.*;

public class ImageRotator {

    /**
     * A transpose then a flip around the vertical axis (code 1) turns 90 degrees clockwise, a
     * transpose then a flip around the horizontal axis (code 0) turns 270, and flipping both axes
     * (-1) turns 180.
     */
    private static void rotateBy0(IplImage pInputImage, IplImage pOutImage,
                                  int rotation) {

        switch (rotation) {
            case 0:
                cvCopy(pInputImage, pOutImage);
                break;
            case 90:
                cvTranspose(pInputImage, pOutImage);
                cvFlip(pOutImage, pOutImage, 1);
                break;
            case 180:
                cvFlip(pInputImage, pOutImage, -1);
                break;
            case 270:
                cvTranspose(pInputImage, pOutImage);
                cvFlip(pOutImage, pOutImage, 0);
                break;
        }
    }

    /**
     * Each case turns by rotation + 90: 270 + 90 = 360 is a plain copy, and 90 + 90 = 180 flips
     * both axes.
     */
    private static void rotateBy90(IplImage pInputImage, IplImage pOutImage,
                                   int rotation) {

        switch (rotation) {
            case 0:
                cvTranspose(pInputImage, pOutImage);
                cvFlip(pOutImage, pOutImage, 1);
                break;
            case 90:
                cvFlip(pInputImage, pOutImage, -1);

                break;
            case 180:
                cvTranspose(pInputImage, pOutImage);
                cvFlip(pOutImage, pOutImage, 0);
                break;
            case 270:
                cvCopy(pInputImage, pOutImage);
                break;
        }
    }

    /**
     * Each case turns by rotation + 180, so 180 copies and 270 becomes 450, a 90-degree clockwise
     * turn.
     */
    private static void rotateBy180(IplImage pInputImage, IplImage pOutImage,
                                    int rotation) {

        switch (rotation) {
            case 0:
                cvFlip(pInputImage, pOutImage, -1);
                break;
            case 90:
                cvTranspose(pInputImage, pOutImage);
                cvFlip(pOutImage, pOutImage, 0);
                break;
            case 180:
                cvCopy(pInputImage, pOutImage);
                break;
            case 270:
                cvTranspose(pInputImage, pOutImage);
                cvFlip(pOutImage, pOutImage, 1);
                break;
        }
    }

    /**
     * Each case turns by rotation + 270, so 90 copies and 270 becomes 540, a 180-degree turn.
     */
    private static void rotateBy270(IplImage pInputImage, IplImage pOutImage,
                                    int rotation) {

        switch (rotation) {
            case 0:
                cvTranspose(pInputImage, pOutImage);
                cvFlip(pOutImage, pOutImage, 0);
                break;
            case 90:
                cvCopy(pInputImage, pOutImage);
                break;
            case 180:
                cvTranspose(pInputImage, pOutImage);
                cvFlip(pOutImage, pOutImage, 1);
                break;
            case 270:
                cvFlip(pInputImage, pOutImage, -1);
                break;
        }
    }

    /**
     * deviceRotate -90 becomes 270, and with pPreviewRotation 180 the turn is 450, that is 90
     * clockwise. pPreviewRotation is not normalised, so any value other than 0, 90, 180 or 270,
     * like any device angle left outside them, writes nothing. For a quarter turn the output must
     * have swapped dimensions.
     */
    public static void rotate(IplImage pInputImage, IplImage pOutImage,
                               int deviceRotate, int pPreviewRotation) {
        int rotation = deviceRotate % 360;
        if (rotation < 0) {
            rotation += 360;
        }
        switch (rotation) {
            case 0:
                rotateBy0(pInputImage, pOutImage, pPreviewRotation);
                break;
            case 90:
                rotateBy90(pInputImage, pOutImage, pPreviewRotation);
                break;
            case 180:
                rotateBy180(pInputImage, pOutImage, pPreviewRotation);
                break;
            case 270:
                rotateBy270(pInputImage, pOutImage, pPreviewRotation);
                break;
        }
    }

    /**
     * 640x480 with -90 normalises to 270 and yields a 480x640 image. The size follows
     * pPreviewRotation only.
     */
    public static IplImage createRotatedImage(int pWidth, int pHeight, int pPreviewRotation) {
        int width = pWidth;
        int height = pHeight;

        int rotation = pPreviewRotation % 360;
        if (rotation < 0) {
            rotation += 360;
        }
        // Quarter turns swap width and height
        switch (rotation) {
            case 90:
            case 270:
                width = pHeight;
                height = pWidth;
                break;
        }

        return cvCreateImage(cvSize(width, height),
                IPL_DEPTH_8U, 3);
    }
}
