/*
 * Supplies one still image as a video part. init loads the image and records its size, applyBorder
 * scales the cropped image into the part's output image, and processFrame copies that output into
 * each frame. There is nothing to decode, so prepare only idles until the thread is interrupted.
 */
package com.velsavex.corevideo.source;

import com.velsavex.corephoto.gl.collage.mask.shape.BorderShape;
import com.velsavex.corevideo.model.VideoPart;
import com.velsavex.corevideo.part.PartWorker;

import java.util.concurrent.CountDownLatch;

import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.opencv.opencv_core.IplImage;

import ext.cv.image.io.ImageLoader;

import static org.bytedeco.opencv.global.opencv_core.cvRect;
import static org.bytedeco.opencv.global.opencv_core.cvReleaseImage;
import static org.bytedeco.opencv.global.opencv_core.cvResetImageROI;
import static org.bytedeco.opencv.global.opencv_core.cvSetImageROI;
import static org.bytedeco.opencv.global.opencv_imgproc.INTER_LINEAR;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

public class StillImageSource extends PartWorker {
	private boolean drawn;
	private IplImage sourceImage;

	public StillImageSource(int id, CountDownLatch latch, BorderShape borderShape, VideoPart videoPart, int mode, int videoWidth, int videoHeight, float borderRadius) {
		super(id, latch, borderShape, videoPart, videoWidth, videoHeight, borderRadius);
	}

	/* scales the cropped source image into the output image, then frees the source image */
	private void drawSourceImage() {
		if (sourceImage != null) {
			cvSetImageROI(sourceImage, this.srcCvRect);
			cvResize(sourceImage, this.outputImage, INTER_LINEAR);
			cvReleaseImage(sourceImage);
		}
	}

	@Override
	protected void init(int width, int height) throws FrameGrabber.Exception {
		// scaleX and scaleY take the image's pixel size and are set before super.init runs.
		sourceImage = ImageLoader.load(partName);
		scaleX = sourceImage.width();
		scaleY = sourceImage.height();
		this.drawn = false;
		super.init(width, height);
	}

	@Override
	public void processFrame(long timestamp, IplImage input) {
		if (initialized) {
			// Without a border the part is copied only once, since the image never changes; with a
			// border it is copied into every frame.
			if (drawn && !hasBorder) {
				return;
			}
			copyPart(outputImage, input);
			drawn = true;
		}
	}

	@Override
	public void applyBorder(IplImage output) {
		if (hasBorder) {
			super.applyBorder(output);
			// Centres the picture inside the bordered output; for a border 800 wide and a picture
			// 600 wide, x is 100.
			cvSetImageROI(outputImage, cvRect((borderCvRect.width() - dstCvRect.width()) / 2, (borderCvRect.height() - dstCvRect.height()) / 2, dstCvRect.width(), dstCvRect.height()));
			drawSourceImage();
			cvResetImageROI(outputImage);
		} else {
			drawSourceImage();
		}
	}

	@Override
	protected void prepare() throws InterruptedException {
		if (initialized) {
			while (!Thread.currentThread().isInterrupted()) {
				// The sleep ends through InterruptedException when the worker thread is
				// interrupted.
				Thread.sleep(10000);
			}
		}
	}
}
