/*
 * Copies one rectangular region of each video frame into its place on a destination frame,
 * optionally through a shape mask or from a border region, and runs as a thread that signals
 * readiness through a latch. run calls init, which turns the fractional destination, border and
 * source rectangles into pixel rects, allocates outputImage and builds the mask. It then counts
 * the latch down and calls prepare, a hook that subclasses can fill. applyBorder and copyPart use
 * those rects on each frame, and release frees the mask and output images when run ends, whatever
 * the outcome.
 */
package com.velsavex.corevideo.part;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.crashlytics.android.Crashlytics;
import com.velsavex.corephoto.gl.collage.mask.shape.BorderShape;
import com.velsavex.corephoto.gl.collage.mask.shape.MaskRenderer;
import com.velsavex.corevideo.model.VideoPart;
import com.xcsz.module.base.log.Logger;

import java.util.concurrent.CountDownLatch;

import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.CvSize;
import org.bytedeco.opencv.opencv_core.IplImage;

import static org.bytedeco.opencv.global.opencv_core.*;

public abstract class PartWorker implements Runnable {
    /**
     * Set true only as the last step of init, so it stays false if any allocation or rect step
     * throws.
     */
    protected boolean initialized;
    private int videoWidth;


    protected String logTag = "PartService";
    protected StringBuilder log = new StringBuilder();
    /**
     * When set and there is no border, initMask draws this shape as the copy mask; when null,
     * drawRoundedMask may supply a rounded-rectangle mask instead.
     */
    private MaskRenderer renderer;
    /**
     * A fraction of the video width: 0.05 on a 1080-wide video gives a 54 px corner radius in
     * drawRoundedMask.
     */
    private float borderRadius;

    protected String partName;
    private int videoHeight;
    private CountDownLatch readyLatch;

    /**
     * dstRect, borderRect and srcRect hold fractions: init multiplies the first two by the frame
     * size, and computeSourceRect multiplies srcRect by scaleX and scaleY.
     */
    private RectF dstRect;
    private RectF borderRect;
    private RectF srcRect;
    protected boolean hasBorder;
    /**
     * Only assigned when hasBorder is true, and null otherwise.
     */
    protected CvRect borderCvRect;
    /**
     * Three-channel 8-bit image the size of the destination rect, or of the border rect when there
     * is a border; applyBorder fills it.
     */
    protected IplImage outputImage;

    /**
     * Single-channel mask covering the whole video; while it is null, copyPart copies without a
     * mask. release frees whatever image it holds.
     */
    private IplImage maskImage;
    /**
     * scaleX and scaleY act as the source image's pixel width and height (the run log labels them
     * imgWidth and imgHeight). computeSourceRect reads them during init, so they must be set
     * before run starts; at their default 0 the source rect is empty.
     */
    protected float scaleX;
    protected float scaleY;

    private int videoIndex;

    protected CvRect srcCvRect;
    protected CvRect dstCvRect;


    public PartWorker(int index, CountDownLatch readyLatch,
                      BorderShape borderShape, VideoPart videoPart, int videoWidth, int videoHeight, float borderRadius) {
        this.logTag += index;
        this.readyLatch = readyLatch;
        this.renderer = borderShape;
        this.borderRadius = borderRadius;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        this.dstRect = videoPart.getDstRect();
        this.borderRect = videoPart.getBorderRect();
        this.srcRect = videoPart.getSrcRect();
        this.partName = videoPart.getPath();
        this.hasBorder = videoPart.hasBorder();
        this.videoIndex = videoPart.getVideoIndex();
    }

    private void initMask() {
        Logger.d(logTag, "initMask() videoIndex:" + videoIndex + " borderRadius:" + borderRadius);

        // A mask is built only when there is no border and a shape renderer exists; otherwise
        // maskImage stays null here.
        if (!hasBorder && renderer != null) {

            Bitmap maskBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ALPHA_8);
            maskBitmap.setHasAlpha(true);
            Canvas canvas = new Canvas(maskBitmap);
            if (renderer != null) {
                float paddingRatio = renderer.getPaddingRatio();

                // Inset the mask by half the padding on each side, then shrink it to fit
                canvas.translate(paddingRatio
                        * videoWidth * 0.5f, paddingRatio * videoHeight * 0.5f);
                // With paddingRatio 0.1 on a 1000x800 video, the canvas shifts by 50,40 and scales
                // by 0.9, so a full-size shape lands on 50..950 by 40..760.
                float scale = 1 - paddingRatio;
                canvas.scale(scale,scale);
                renderer.setSize(videoWidth, videoHeight);
                renderer.draw(canvas, videoIndex);
            }

            // A one-channel 8-bit image matches ALPHA_8's one byte per pixel, so the bitmap's
            // pixels are copied straight into its buffer.
            maskImage = cvCreateImage(cvSize(videoWidth, videoHeight), IPL_DEPTH_8U,
                    1);
            maskBitmap.copyPixelsToBuffer(maskImage.getByteBuffer());

            // The pixels now live in maskImage, so the bitmap is no longer needed.
            maskBitmap.recycle();
        }
    }


    /**
     * Casts truncate: srcRect.left 0.25 and width 0.5 with scaleX 1920 give sX 480 and sWidth 960.
     */
    protected void computeSourceRect() {
        int sX = (int) (srcRect.left * scaleX);
        int sY = (int) (srcRect.top * scaleY);
        int sWidth = (int) (srcRect.width() * scaleX);
        int sHeight = (int) (srcRect.height() * scaleY);
        Logger.d(logTag, "sX:" + sX + " sY:" + sY + " sWidth:" + sWidth + " sHeight:" + sHeight);
        log.append(" sX:" + sX +
                " sY:" + sY + " sWidth:" + sWidth + " sHeight:" + sHeight);

        srcCvRect = cvRect(sX, sY, sWidth, sHeight);
    }

    /**
     * run passes the video size. For example, dstRect 0.5,0 to 1,0.5 on 1080x1920 gives dX 540, dY
     * 0, dWidth 540 and dHeight 960.
     */
    protected void init(int width, int height) throws FrameGrabber.Exception {
        log.append(logTag + ":");


        int dX = (int) (dstRect.left * width);
        int dY = (int) (dstRect.top * height);
        int dWidth = (int) (dstRect.width() * width);
        int dHeight = (int) (dstRect.height() * height);

        dstCvRect = cvRect(dX, dY, dWidth, dHeight);
        Logger.d(logTag, "dX:" + dX + " dY:" + dY + " dWidth:" + dWidth + " dHeight:" + dHeight);


        if (hasBorder) {
            int bdX = (int) (borderRect.left * width);
            int bdY = (int) (borderRect.top * height);
            int bdWidth = (int) (borderRect.width() * width);
            int bdHeight = (int) (borderRect.height() * height);

            borderCvRect = cvRect(bdX, bdY, bdWidth, bdHeight);
            Logger.d(logTag, "bdX:" + bdX + " bdY:" + bdY + " bdWidth:" + bdWidth + " bdHeight:" + bdHeight);
        }

        // With a border, the output takes the border rect's size so that applyBorder can copy the
        // whole border region into it.
        CvSize maskSize = cvSize(dWidth, dHeight);
        if (hasBorder) {
            maskSize = cvSize(borderCvRect.width(),
                    borderCvRect.height());
        }
        outputImage = cvCreateImage(maskSize, IPL_DEPTH_8U, 3);

        // The source rect must be computed here, after scaleX and scaleY have been set and before
        // initialized becomes true.
        computeSourceRect();

        initMask();

        initialized = true;
    }

    public abstract void processFrame(long timestamp, IplImage input) throws InterruptedException;

    /**
     * Only when there is neither a border nor a shape renderer and the radius is positive, this
     * paints an opaque rounded rectangle over the destination pixel rect and keeps mask as
     * maskImage. copyPart then masks with it and release frees it, so the caller hands the image
     * over.
     */
    public void drawRoundedMask(Canvas partCanvas, Paint paint, IplImage mask) {
        if (!hasBorder && renderer == null
                && borderRadius > 0) {
            float radius = videoWidth * 1f * borderRadius;
            RectF partRectF = new RectF();
            partRectF.left = dstCvRect.x();
            partRectF.top = dstCvRect.y();
            partRectF.right = dstCvRect.x() + dstCvRect.width();
            partRectF.bottom = dstCvRect.y() + dstCvRect.height();

            Logger.d(logTag, "videoWidth:" + videoWidth + " videoHeight:" + videoHeight +
                    " radius:" + radius + " partRectF:" + partRectF.toShortString());

            paint.setAlpha(255);
            partCanvas.drawRoundRect(partRectF, radius, radius, paint);

            this.maskImage = mask;
        }
    }

    /**
     * The two ROIs have the same size, so cvCopy moves the border region of the input into the
     * whole of outputImage. Both ROIs are then reset so that later whole-image operations see full
     * images.
     */
    public void applyBorder(IplImage inputImage) {
        if (hasBorder) {
            cvSetImageROI(inputImage, borderCvRect);
            cvSetImageROI(outputImage, cvRect(0, 0, borderCvRect.width(), borderCvRect.height()));
            cvCopy(inputImage, outputImage);
            cvResetImageROI(outputImage);
            cvResetImageROI(inputImage);
        }
    }


    /**
     * srcImage must have the size of the selected destination rect. A null source copies nothing.
     */
    protected void copyPart(IplImage srcImage, IplImage destImage) {

        if (srcImage != null) {
            cvSetImageROI(destImage, hasBorder ? borderCvRect : dstCvRect);
            if (maskImage != null) {
                // The mask covers the whole video, so its destination-rect ROI lines up with the
                // region being written. No mask is created when there is a border, so here the two
                // ROIs match.
                cvSetImageROI(maskImage, dstCvRect);
                cvCopy(srcImage, destImage, maskImage);
                cvResetImageROI(maskImage);
            } else {
                cvCopy(srcImage, destImage);
            }
            cvResetImageROI(destImage);
        }
    }

    public String getPartName() {
        return partName;
    }

    protected void prepare() throws InterruptedException, FrameGrabber.Exception {
    }

    /**
     * Sends the accumulated run log, with the rects and init state, to Crashlytics.
     */
    public void flushLog() {
        if (log != null)
            Crashlytics.log(log.toString());
    }

    /**
     * Each field is nulled after it is freed, so a second call frees nothing twice.
     */
    protected void release() throws Exception {
        Logger.d(logTag, "release()");

        if (maskImage != null) {
            cvReleaseImage(maskImage);
            maskImage = null;
        }

        if (outputImage != null) {
            cvReleaseImage(outputImage);
            outputImage = null;
        }
    }

    /**
     * Hook that run calls after any failure other than an interrupt, before the error is logged.
     */
    protected synchronized void onFailure() throws InterruptedException {

    }

    @Override
    public void run() {
        try {
            try {
                init(videoWidth, videoHeight);
                log.append(" initOK:" + (initialized));
                log.append(" imgWidth:" + (scaleX));
                log.append(" imgHeight:" + (scaleY));
            } finally {
                // Waiting threads are released even when init fails
                readyLatch.countDown();
            }
            // Reached only when init succeeded, and always after waiting threads have been
            // released.
            prepare();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.d(logTag, "[E]" + e.getMessage());
            try {
                onFailure();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            log.append(e.getMessage());
            Crashlytics.log(log.toString());
            Crashlytics.logException(e);
        } finally {
            try {
                // Runs on every path, including an interrupt or a failed init.
                release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
