/*
 * Shows a camera preview split into collage frames. Each frame of the current layout gets its own
 * TextureLayer, and all layers sample the same SurfaceTexture through its transform matrix. A
 * separate main layer can be rendered into a 150x150 frame buffer whose texture feeds
 * backgroundOverlay, which fills the view and the frame borders behind the layers. setLayout sizes
 * the layout, picks the draw mode from its frame count and resizes each layer, and rotate and flip
 * calls act on one slot, or on all slots when slot is negative. onInit must run before
 * onLayoutChanged or updateSurfaceTexture, because both use the main layer.
 */
package com.velsavex.corevideo.render2;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.velsavex.corephoto.gl.touch.OverlayTouchDetector;
import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.operation.collage.layout.BaseCollageLayout;
import com.velsavex.corephoto.gl.operation.collage.layout.DefaultCollageLayout;
import com.velsavex.corephoto.gl.overlay.FrameBufferOverlay;
import com.velsavex.corephoto.gl.overlay.TextureOverlay;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corevideo.callback.PreviewCallback;
import com.velsavex.corevideo.camera.CameraPreviewRenderer;
import com.velsavex.corevideo.filter.layer.TextureLayer;

import java.util.ArrayList;
import java.util.List;

public class VideoOverlayView extends CameraPreviewRenderer {

    /**
     * Frame rects are fractions of the view: left and top give an offset, right and bottom a width
     * and height.
     */
    private BaseCollageLayout layout;
    /**
     * Five layers are created in onInit; a slot is both a layer index and the layout's frame
     * index.
     */
    private List<BaseOverlay> videoOverlays = new ArrayList<>();
    private int drawMode = 0; // 0: single mode, 1: multiple mode
    private FrameBufferOverlay frameBuffer;
    private TextureLayer mainOverlay;
    /**
     * A value of 1, set through setTransition, turns on the main layer's frame-buffer pass in
     * drawFrame.
     */
    private int drawState;

    public VideoOverlayView(Context context, PreviewCallback callBack, StringBuilder errorMsg) {
        super(context, callBack, errorMsg);
        layout = new DefaultCollageLayout();
        layout.setBorderWidth(0);
    }

    /**
     * Sizes a layer in pixels from its frame. Example: a 0.5 by 0.5 frame in a 1080x1920 view
     * gives 540x960, which is not square.
     */
    private void updateOverlay(int slot) {
        RectF rect = layout.getFrameRect(slot);
        BaseOverlay overlay = videoOverlays.get(slot);

        overlay.setDrawMode(drawMode);

        int h = (int) (viewHeight * rect.bottom);
        int w = (int) (viewWidth * rect.right);

        overlay.setHeight(h);
        overlay.setWidth(w);
        overlay.setSquare(h == w);
        ((TextureLayer) overlay).refresh();
    }

    private TextureLayer createOverlay() {
        TextureLayer textureLayer = new TextureLayer();
        textureLayer.setDrawMode(drawMode);
        textureLayer.init();
        return textureLayer;
    }

    /**
     * Each layer's focus is the point rotated by minus the layer's rotation, taken in radians as
     * Math.cos requires, so a quarter turn maps (x, y) to (y, -x); the raw point is stored too.
     */
    @Override
    public void setFocusPoint(float x, float y) {
        for (BaseOverlay overlay : videoOverlays) {
            float angle = overlay.getRotation();
            overlay.setFocusX((float) (x * Math.cos(angle) + y * Math.sin(angle)));
            overlay.setFocusY((float) (-x * Math.sin(angle) + y * Math.cos(angle)));
            overlay.setRawFocusX(x);
            overlay.setRawFocusY(y);
            ((TextureLayer) overlay).refresh();
        }
        // The first clip's focus comes with onSurfaceReady, before onInit creates the main layer.
        if (mainOverlay != null) {
            mainOverlay.setFocusX(x);
            mainOverlay.setFocusY(y);
            mainOverlay.refresh();
        }
    }

    @Override
    protected BaseOverlay findOverlay(OverlayTouchDetector.TouchPoint info) {
        // Touch coordinates become view fractions for the layout's hit test, and a negative result
        // means no frame was hit.
        int index = layout.findFrame(info.getX() / viewWidth, info.getY() / viewHeight);
        if (index >= 0) {
            return videoOverlays.get(index);
        } else {
            return null;
        }
    }

    @Override
    protected void onInit() {
        // frame buffer to draw overlay on
        frameBuffer = new FrameBufferOverlay(20);
        frameBuffer.init();
        frameBuffer.createFrameBuffer();

        backgroundOverlay = new TextureOverlay();
        backgroundOverlay.init();
        // backgroundOverlay reads what the main layer renders into the frame buffer.
        backgroundOverlay.setInputTexture(frameBuffer.getTextureId());
        backgroundOverlay.flipVertical();

        backgroundOverlay.setBlendAlpha(0.5f);

        // On a new GL context the existing layers are initialised again instead of replaced, so
        // the list from getVideoOverlays still refers to them.
        if (videoOverlays.isEmpty()) {
            for (int i = 0; i < 5; i++) {
                videoOverlays.add(createOverlay());
            }
        } else {
            for (GlOverlay overlay : (List<GlOverlay>) (List) videoOverlays) {
                overlay.init();
            }
        }

        if (mainOverlay == null) {
            mainOverlay = createOverlay();
            // drawMode 1 and a 150 by 150 view size match the frame-buffer viewport in drawFrame;
            // onLayoutChanged later sets the full view size.
            mainOverlay.setDrawMode(1);
            mainOverlay.setViewSize(150f, 150f);
        } else {
            mainOverlay.init();
        }
        super.onInit();
    }

    @Override
    protected void onRelease() {
        for (GlOverlay overlay : (List<GlOverlay>) (List) videoOverlays) {
            overlay.release();
        }
        super.onRelease();
    }

    @Override
    protected void updateSurfaceTexture(SurfaceTexture texture) {
        super.updateSurfaceTexture(texture);

        if (texture != null) {
            // Every layer takes the camera's current transform, so each samples the frame the same
            // way.
            texture.getTransformMatrix(mainOverlay.getStMatrix());
            for (TextureLayer overlay : (List<TextureLayer>) (List) videoOverlays) {
                texture.getTransformMatrix(overlay.getStMatrix());
            }
        }
    }

    @Override
    public void onLayoutChanged(boolean firstTime) {
        super.onLayoutChanged(firstTime);
        mainOverlay.setViewSize(viewWidth, viewHeight);
        layout.setSize(viewWidth, viewHeight);

        setLayout(layout);
    }

    @Override
    public void rotateFrame(int slot) {
        // The main layer follows when every slot is targeted or the layout has a single frame; the
        // flip methods below use the same rule.
        if (slot < 0 || getLayoutCount() == 1) {
            mainOverlay.rotate();
        }

        if (slot < 0) {
            for (BaseOverlay overlay : videoOverlays) {
                overlay.rotate();
            }
        } else {
            videoOverlays.get(slot).rotate();
        }
        super.rotateFrame(slot);
    }

    @Override
    public void flipFrameVertical(int slot) {
        if (slot < 0 || getLayoutCount() == 1) {
            mainOverlay.flipVertical();
        }

        if (slot < 0) {
            for (BaseOverlay overlay : videoOverlays) {
                overlay.flipVertical();
            }
        } else {
            videoOverlays.get(slot).flipVertical();
        }
        super.flipFrameVertical(slot);
    }

    @Override
    public void flipFrameHorizontal(int slot) {
        if (slot < 0 || getLayoutCount() == 1) {
            mainOverlay.flipHorizontal();
        }

        if (slot < 0) {
            for (BaseOverlay overlay : videoOverlays) {
                overlay.flipHorizontal();
            }
        } else {
            videoOverlays.get(slot).flipHorizontal();
        }
        super.flipFrameHorizontal(slot);
    }

    @Override
    public void changeFrameSize(int slot) {
        // Toggles drawMode between 0 and 1 and resizes the target layers; the next setLayout sets
        // it again from the frame count.
        drawMode = drawMode == 0 ? 1 : 0;

        if (slot < 0) {
            for (int i = 0; i < layout.getFrameCount(); i++) {
                updateOverlay(i);
            }
        } else {
            updateOverlay(slot);
        }
        super.changeFrameSize(slot);
    }

    public void setLayout(CollageLayout layout) {
        this.layout = (BaseCollageLayout) layout;
        this.layout.setSize(viewWidth, viewHeight);
        this.layout.computeFrames();

        // A single frame gets draw mode 0 and no border, while more frames get mode 1 and a 0.02
        // border; the size is set before computeFrames.
        if (this.layout.getFrameCount() == 1) {
            drawMode = 0;
            this.layout.setBorderWidth(0);
        } else {
            this.layout.setBorderWidth(0.02f);
            drawMode = 1;
        }

        for (int i = 0; i < this.layout.getFrameCount(); i++) {
            updateOverlay(i);
        }

        ((PreviewCallback) callback).requestUpdate();
    }

    public int getLayoutCount() {
        return layout.getFrameCount();
    }

    @Override
    protected void drawFrame() {
        // The frame-buffer pass runs only in transition state 1, and then only in draw mode 0 or
        // with several frames.
        if (drawState == 1) {
            if (drawMode == 0 || layout.getFrameCount() > 1) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFrameBufferId());
                GLES20.glViewport(0, 0, 150, 150);
                mainOverlay.draw();
                frameBuffer.draw();
            }
        }

        // Back on the screen, the background fills the view, then each frame draws its border,
        // clipped out of the background, and then its layer in its own viewport.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, (int) viewWidth, (int) viewHeight);
        backgroundOverlay.draw();

        for (int i = 0; i < layout.getFrameCount(); i++) {
            RectF rect = layout.getFrameRect(i);
            float w = rect.right * viewWidth;
            float h = rect.bottom * viewHeight;

            // Frames with zero width or height are skipped.
            if (w > 0 && h > 0) {
                if (layout.hasBorder(i)) {
                    RectF borderRect = layout.getBorderRect(i);

                    float bw = borderRect.right * viewWidth;
                    float bh = borderRect.bottom * viewHeight;

                    GLES20.glViewport((int) (borderRect.left * viewWidth), (int) (borderRect.top * viewHeight), (int) bw, (int) bh);

                    backgroundOverlay.setClipRect(borderRect);
                    backgroundOverlay.draw();
                    backgroundOverlay.resetClipRect();
                }

                GLES20.glViewport((int) (rect.left * viewWidth), (int) (rect.top * viewHeight), (int) w, (int) h);
                videoOverlays.get(i).draw();
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<BaseOverlay> getVideoOverlays() {
        return videoOverlays;
    }

    /**
     * A negative index targets every layer. The busy layer is shown at once and hidden on the GL
     * thread even when operation is null and nothing changes.
     */
    public void applyOperation(final int index, final int orientation, final CollageLayout operation) {
        callback.showBusyLayer();
        queueEvent(() -> {
            if (operation != null) {
                if (index < 0) {
                    for (TextureLayer overlay : (List<TextureLayer>) (List) videoOverlays) {
                        overlay.setMode(orientation);
                        overlay.setOperations(new CollageLayout[]{operation});
                    }
                } else {
                    ((TextureLayer) videoOverlays.get(index)).setMode(orientation);
                    ((TextureLayer) videoOverlays.get(index)).setOperations(new CollageLayout[]{operation});
                }
                ((PreviewCallback) callback).requestUpdate();
            }
            callback.hideBusyLayer();
        });
    }

    /**
     * State 1 turns on the frame-buffer pass, sets its mode and sets alpha 0.5; state 2 sets the
     * background mode; any state other than 1 turns the pass off.
     */
    public void setTransition(int state, int index) {
        drawState = state;
        if (state == 1) {
            frameBuffer.setMode(index);
            backgroundOverlay.setBlendAlpha(0.5f);
        } else if (state == 2) {
            backgroundOverlay.setMode(index);
        }
    }

    public int getDrawMode() {
        return drawMode;
    }
}
