/*
 * Decodes a section of a video file and hands its frames to the renderer one at a time. prepare
 * runs the decoding loop: it seeks to startTime, drops earlier frames, stops past endTime and, for
 * each frame, crops, rotates or scales it into outputImage through publish. publish and
 * processFrame share a single slot, pending, guarded by this object's monitor; the decoder waits
 * while the slot is full and the renderer waits while it is empty. processFrame paces what it
 * takes by frameRate, reusing lastFrame when the render clock has not reached the next frame. An
 * end marker from onFailure makes it stop taking frames.
 */
package com.velsavex.corevideo.source;

import com.velsavex.corephoto.gl.collage.mask.shape.BorderShape;
import com.velsavex.corevideo.model.VideoPart;
import com.velsavex.corevideo.rotate.ImageRotator;
import com.velsavex.corevideo.part.PartWorker;
import com.xcsz.module.base.log.Logger;

import java.util.concurrent.CountDownLatch;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;

import static org.bytedeco.opencv.global.opencv_core.cvRect;
import static org.bytedeco.opencv.global.opencv_core.cvReleaseImage;
import static org.bytedeco.opencv.global.opencv_core.cvResetImageROI;
import static org.bytedeco.opencv.global.opencv_core.cvSetImageROI;
import static org.bytedeco.opencv.global.opencv_imgproc.INTER_LINEAR;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

public class VideoFrameSource extends PartWorker {
    private FFmpegFrameGrabber grabber;

    private int rotation;

    private CvRect cropRect;
    private int mode;
    private IplImage rotatedBuffer;
    private IplImage pipBuffer;
    private CvRect pipRect;
    private int startTime, endTime;/*millisecond*/
    /**
     * ended and loopDisabled are volatile because they are read outside the monitor.
     */
    private volatile boolean ended;
    /**
     * Number of frames the renderer has taken, used by the pacing check in processFrame.
     */
    private long frameCount;
    private volatile boolean loopDisabled;
    private boolean loopable;
    private double frameRate;
    private IplImage lastFrame;

    /* frame handed from the decoding thread to the rendering thread; a non-image value marks the end */
    private Object pending;

    public VideoFrameSource(int id, CountDownLatch latch, BorderShape borderShape, VideoPart videoPart, int mode, int videoWidth, int videoHeight, float borderRadius) {
        super(id, latch, borderShape, videoPart, videoWidth, videoHeight, borderRadius);
        this.mode = mode;
        this.loopable = videoPart.isLoopable();
        this.startTime = videoPart.getStartTime();
        this.endTime = videoPart.getEndTime();
    }

    /**
     * Blocks until the renderer has emptied the slot, so outputImage is not written while the
     * previous frame is still pending; a null frame posts the end marker instead.
     */
    private void publish(IplImage raw, boolean needRotate) throws InterruptedException {
        if (raw == null) {
            onFailure();
            return;
        }
        synchronized (this) {
            while (pending != null) {
                this.wait();
            }
            // Rotated frames without a border are turned straight into the output; otherwise the
            // source rectangle is scaled into the whole output or, with a border, into the centred
            // pipRect.
            if (needRotate && !hasBorder) {
                ImageRotator.rotate(raw, outputImage, rotation, 0);
            } else {
                cvSetImageROI(raw, this.srcCvRect);
                if (hasBorder) {
                    cvSetImageROI(outputImage, pipRect);
                }
                cvResize(raw, outputImage, INTER_LINEAR);
                // ROIs are reset so the next frame and later copies work on full images.
                cvResetImageROI(raw);
                if (hasBorder) {
                    cvResetImageROI(outputImage);
                }
            }
            pending = outputImage;
            // Wakes the renderer waiting in processFrame for a frame.
            this.notify();
        }
    }

    @Override
    protected void computeSourceRect() {
        super.computeSourceRect();
        if (rotation != 0) {
            // For 90 degrees the rectangle is transposed and x is mirrored within scaleX. For
            // example, with scaleX 720, (x10,y20,w100,h50) becomes the crop (20,610,50,100).
            int rsY = srcCvRect.x(), rsX = srcCvRect.y(), rsWidth = srcCvRect.height(), rsHeight = srcCvRect.width();
            switch (rotation) {
                case 90:
                    rsY = (int) (scaleX - srcCvRect.width() - srcCvRect.x());
                    break;
                case 180:
                    // For 180 degrees both axes are mirrored. For example, scaleX 1280, scaleY 720
                    // and rect (10,20,100,50) give rsX 1170 and rsY 650.
                    rsX = (int) (scaleX - srcCvRect.width() - srcCvRect.x());
                    rsY = (int) (scaleY - srcCvRect.height() - srcCvRect.y());
                    rsWidth = srcCvRect.width();
                    rsHeight = srcCvRect.height();
                    break;
                case 270:
                    // For 270 degrees the rectangle is transposed and y is mirrored within scaleY.
                    // With scaleX 1280, scaleY 720 and rect (10,20,100,50), this gives rsX 650,
                    // rsY 10, width 50 and height 100.
                    rsX = (int) (scaleY - srcCvRect.height() - srcCvRect.y());
                    break;
                default:/*not support*/
                    // An angle other than 90, 180 or 270 gives an empty crop rectangle.
                    rsX = rsY = rsWidth = rsHeight = 0;
                    break;
            }
            Logger.debug(logTag, "rsX:" + rsX + " rsY:" + rsY + " rsWidth:" + rsWidth + " rsHeight:" + rsHeight);
            log.append(" rsX:").append(rsX).append(" rsY:").append(rsY).append(" rsWidth:").append(rsWidth).append(" rsHeight:").append(rsHeight);
            // The crop now lives in cropRect, which prepare applies to the raw frame, so srcCvRect
            // keeps only its size with a zero origin for the already cropped image.
            srcCvRect.x(0);
            srcCvRect.y(0);
            cropRect = cvRect(rsX, rsY, rsWidth, rsHeight);
        }
    }

    @Override
    protected void init(int width, int height) throws FrameGrabber.Exception {
        grabber = new FFmpegFrameGrabber(partName);
        grabber.start();
        long frames = grabber.getLengthInFrames();
        long videoLength = grabber.getLengthInTime();
        frameRate = grabber.getFrameRate();
        // The fallback derives the rate from frame count and length in microseconds: 300 frames
        // over 10,000,000 gives 30 fps; if the rate is still 0 afterwards, 30 fps is used.
        if (frameRate == 0) {/*fix frame rate 0*/
            try {
                frameRate = frames / (videoLength / 1e6);
            } catch (Exception e) {
                e.printStackTrace();
                log.append(" frameRate exception.");
            }
        }
        if (frameRate == 0) {
            frameRate = 30f;
        }

        String videoRotationStr = grabber.getVideoMetadata("rotate");
        // Without a rotate tag the display rotation is turned into a clockwise angle: a display
        // rotation of 90 becomes 270, and -90 becomes 90.
        if (videoRotationStr == null && grabber.getDisplayRotation() != 0) {
            // FFmpeg 6 reports the rotation only as a display matrix, counter-clockwise.
            videoRotationStr = String.valueOf((360 - (int) Math.round(grabber.getDisplayRotation())) % 360);
        }
        if (videoRotationStr != null) {
            try {
                rotation = Integer.parseInt(videoRotationStr);
                rotation = rotation % 360;
            } catch (Exception e) {
                e.printStackTrace();
                log.append(" videoRotationStr exception.");
            }
        }
        // For 90 or 270 degrees width and height swap, so a 1920x1080 stream rotated 90 degrees is
        // treated as 1080 wide and 1920 high; super.init runs only after these are set.
        if (rotation % 180 == 0) {
            scaleX = grabber.getImageWidth();
            scaleY = grabber.getImageHeight();
        } else {
            scaleX = grabber.getImageHeight();
            scaleY = grabber.getImageWidth();
        }
        super.init(width, height);
        if (hasBorder) {
            // Centres the picture inside the bordered output; a border 800 wide and a picture 600
            // wide put x at 100.
            pipRect = cvRect((borderCvRect.width() - dstCvRect.width()) / 2, (borderCvRect.height() - dstCvRect.height()) / 2, dstCvRect.width(), dstCvRect.height());
        }
        String info = " frames:" + frames + " path:" + partName + " lengthInTime:" + videoLength + " frameRate:" + frameRate + " start:" + startTime + " end:" + endTime + " videoRotation:" + rotation;
        Logger.debug(logTag, info);
        log.append(info);
        // Buffers for rotated input are made once here and reused for every frame; pipBuffer is
        // needed only when a border is drawn.
        if (rotation != 0) {
            if(hasBorder) {
                pipBuffer = ImageRotator.createRotatedImage(dstCvRect.width(), dstCvRect.height(), 0);
                Logger.debug(logTag, "pipImage width:" + pipBuffer.width() + " height:" + pipBuffer.height());
            }
            rotatedBuffer = ImageRotator.createRotatedImage(dstCvRect.width(), dstCvRect.height(), rotation);
            Logger.debug(logTag, "srcImage width:" + rotatedBuffer.width() + " height:" + rotatedBuffer.height());
        }
    }

    @Override
    public void processFrame(long timestamp, IplImage input) throws InterruptedException {
        if (initialized) {
            if (!ended) {/*not ended*/
                synchronized (this) {
                    if (lastFrame != null) {
                        // The next frame is due at frameCount / frameRate seconds, in
                        // microseconds. At 30 fps after 3 frames that is 100000; if timestamp is
                        // still 90000 the last frame is reused and no new frame is taken, and
                        // without a border the earlier copy is simply left in place.
                        if ((long) (frameCount * 1000000 / frameRate) > timestamp) {
                            if (hasBorder) {
                                copyPart(lastFrame, input);
                            }
                            return;
                        }
                    }
                    // Waits for the decoder; the slot then holds either an image or the end
                    // marker.
                    while (pending == null) {
                        this.wait();
                    }
                    if (pending instanceof IplImage) {
                        frameCount++;
                        lastFrame = (IplImage) pending;
                        copyPart(lastFrame, input);
                    } else {
                        ended = true;/*end*/
                    }
                    // Emptying the slot and notifying lets publish or onFailure post the next
                    // value.
                    pending = null;
                    this.notify();
                }
            } else if (hasBorder) {
                if (lastFrame != null) {
                    copyPart(lastFrame, input);
                }
            }
        }
    }

    public void setLoopDisabled(boolean loopDisabled) {
        this.loopDisabled = loopDisabled;
    }

    @Override
    protected void prepare() throws InterruptedException, FrameGrabber.Exception {
        if (initialized) {
            OpenCVFrameConverter<IplImage> converter = new OpenCVFrameConverter.ToIplImage();
            source:
            while (true) {/*--- start source ---*/
                // startTime is in milliseconds and the grabber works in microseconds; the seek is
                // repeated on every loop pass.
                grabber.setTimestamp(startTime * 1000L/* micro seconds */);
                int decodeCount = 0;
                while (true) {
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedException();
                    long timestamp = grabber.getTimestamp();
                    // Frames still before startTime after the seek are decoded and dropped.
                    if (startTime != 0 && timestamp < (startTime * 1000L)) {/*skip frame*/
                        grabber.grabImage();
                        continue;
                    }
                    // Passing endTime is handled the same way as a failed grab at the end of the
                    // stream.
                    Frame frame = timestamp > (endTime * 1000L) ? null : grabber.grabImage();
                    if (frame == null) {
                        // Restarts only in mode 2 when looping is allowed and this pass decoded at
                        // least one frame, so a section with no frames cannot restart forever;
                        // otherwise the end marker is posted.
                        if (mode == 2 && !loopDisabled && decodeCount != 0 && loopable) {
                            grabber.restart();
                            continue source;
                        } else {
                            this.onFailure();
                            return;
                        }
                    }
                    decodeCount++;

                    IplImage src = converter.convert(frame);

                    // Rotated video is cropped by cropRect and scaled into rotatedBuffer. Without
                    // a border publish rotates it into the output; with a border it is rotated
                    // into pipBuffer first and then placed like an unrotated frame.
                    if (rotation != 0) {
                        cvSetImageROI(src, this.cropRect);
                        cvResize(src, rotatedBuffer, INTER_LINEAR);
                        cvResetImageROI(src);
                        if (!hasBorder) {
                            publish(rotatedBuffer, true);
                            continue;
                        }
                        ImageRotator.rotate(rotatedBuffer, pipBuffer, rotation, 0);
                        src = pipBuffer;
                    }
                    publish(src, false);
                }
            }
        }
    }

    @Override
    protected void release() throws Exception {
        super.release();
        if (grabber != null) {
            grabber.release();
            grabber = null;
        }
        if (pipBuffer != null) {
            cvReleaseImage(pipBuffer);
            pipBuffer = null;
        }
        if (rotatedBuffer != null) {
            cvReleaseImage(rotatedBuffer);
            rotatedBuffer = null;
        }
    }

    @Override
    protected void onFailure() throws InterruptedException {
        Logger.debug(logTag, "signalEnd() wait");
        synchronized (this) {
            // The marker waits for the renderer to take a frame still in the slot.
            while (pending != null) {
                this.wait();
            }
            // Any non-image value works as the marker, since processFrame checks only for
            // IplImage.
            pending = -1;
            this.notify();
        }
        // Keeps the decoding thread parked until it is interrupted.
        while (!Thread.currentThread().isInterrupted()) {
            Thread.sleep(1000);
        }
    }

    public long getDurationUs() {/*micro second*/
        // startTime 2000 and endTime 5000 milliseconds give 3,000,000 microseconds.
        return (endTime - startTime) * 1000L;
    }

    public double getFrameRate() {
        return frameRate;
    }
}
