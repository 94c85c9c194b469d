package com.velsavex.corephoto.gl.view;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.callback.EditorCallback;
import com.velsavex.corephoto.gl.overlay.ImageOverlay;
import com.velsavex.corephoto.gl.overlay.ReselectableOverlay;
import com.velsavex.corephoto.gl.overlay.TextureOverlay;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.gl.touch.OverlayTouchDetector;
import com.velsavex.corephoto.gl.util.GlHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLES2 editor surface with overlays, rendering only when asked.
 * <p>
 * GL thread: surface created -> onBeforeSurfaceCreated, onMySurfaceCreated, onInit, then
 * callback.onSurfaceCreated; surface changed -> viewWidth/viewHeight, onLayoutChanged(first),
 * callback.onSurfaceChanged(first) and, the first time, callback.onViewReady; each frame ->
 * onDrawFrame() (content), drawFrame() (background), onDraw() (overlays and selection).
 * <p>
 * Touch: a tap selects the overlay under it (selectOverlay, via findOverlay), dragging moves the
 * selection and reports callback.onOverlayMove, two fingers scale it (and rotate it when enabled),
 * and a tap without movement on no overlay is a click.
 */
public abstract class SurfaceViewBase extends GLSurfaceView implements OverlayTouchDetector.Listener<BaseOverlay> {

    private static final String LINE_VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "void main() {\n" +
            "    gl_Position = vPosition;\n" +
            "}\n";

    private static final String LINE_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "void main() {\n" +
            "    gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);\n" +
            "}\n";

    protected EditorCallback callback;
    protected int maxImageWidth, maxImageHeight;
    protected float viewWidth, viewHeight;
    protected int screenWidth, screenHeight;
    protected int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    protected final List<BaseOverlay> overlays = new CopyOnWriteArrayList<>();
    protected GlOverlay mainFilter;
    protected TextureOverlay backgroundOverlay;
    protected BaseOverlay selectedOverlay;
    protected boolean isExporting;
    protected CollageLayout[] operations;
    private boolean overlayRotateEnabled;

    private final StringBuilder log;
    private boolean firstLayout;
    private int selectionProgram;
    private final FloatBuffer selectionBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean moved;
    private float startSpacing, startAngle, startScale, startRotation;

    public SurfaceViewBase(Context context, EditorCallback callback, StringBuilder log) {
        super(context);
        this.callback = callback;
        this.log = log;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        maxImageWidth = metrics.widthPixels;
        maxImageHeight = metrics.heightPixels;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                SurfaceViewBase.this.log.append("onSurfaceCreated\n");
                firstLayout = true;
                selectionProgram = 0;
                onBeforeSurfaceCreated();
                onMySurfaceCreated();
                onInit();
                SurfaceViewBase.this.callback.onSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                SurfaceViewBase.this.log.append("onSurfaceChanged ").append(width).append('x').append(height).append('\n');
                viewWidth = width;
                viewHeight = height;
                GLES20.glViewport(0, 0, width, height);
                boolean first = firstLayout;
                firstLayout = false;
                onLayoutChanged(first);
                SurfaceViewBase.this.callback.onSurfaceChanged(first);
                if (first) {
                    SurfaceViewBase.this.callback.onViewReady();
                }
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                SurfaceViewBase.this.onDrawFrame();
                drawFrame();
                onDraw();
            }
        });
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Before any GL object exists. By default the EGL context survives onPause.
     */
    protected void onBeforeSurfaceCreated() {
        setPreserveEGLContextOnPause(true);
    }

    protected void onMySurfaceCreated() {
        GlHelper.setup();
    }

    /**
     * Builds the GL objects of every overlay (again, after a new context).
     */
    protected void onInit() {
        for (BaseOverlay overlay : overlays) {
            ((GlOverlay) overlay).init();
        }
    }

    /**
     * Runs on the GL thread once the view size is known (first = first time for this surface).
     */
    public void onLayoutChanged(boolean first) {
        for (BaseOverlay overlay : overlays) {
            overlay.setViewSize(viewWidth, viewHeight);
        }
    }

    /**
     * The content: clears and draws mainFilter, if any.
     */
    protected void onDrawFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mainFilter != null) {
            mainFilter.draw();
        }
    }

    /**
     * The background: draws backgroundOverlay, if any.
     */
    protected void drawFrame() {
        if (backgroundOverlay != null) {
            backgroundOverlay.draw();
        }
    }

    /**
     * The overlays in list order, then the selection frame.
     */
    protected void onDraw() {
        GLES20.glViewport(0, 0, (int) viewWidth, (int) viewHeight);
        for (BaseOverlay overlay : overlays) {
            overlay.draw();
        }
        if (!isExporting && selectedOverlay != null) {
            drawSelection();
        }
    }

    /**
     * Outlines the selected overlay.
     */
    protected void drawSelection() {
        BaseOverlay overlay = selectedOverlay;
        float hw = overlay.getBaseWidth() * overlay.getScale() / 2f;
        float hh = overlay.getBaseHeight() * overlay.getScale() / 2f;
        float cos = (float) Math.cos(overlay.getRotation());
        float sin = (float) Math.sin(overlay.getRotation());
        float cx = viewWidth / 2f + overlay.getPosX();
        float cy = viewHeight / 2f + overlay.getPosY();
        float[] corners = {-hw, -hh, hw, -hh, hw, hh, -hw, hh};
        float[] points = new float[8];
        for (int i = 0; i < 8; i += 2) {
            float px = cx + corners[i] * cos - corners[i + 1] * sin;
            float py = cy + corners[i] * sin + corners[i + 1] * cos;
            points[i] = px / viewWidth * 2f - 1f;
            points[i + 1] = 1f - py / viewHeight * 2f;
        }
        selectionBuffer.put(points).position(0);
        if (selectionProgram == 0) {
            selectionProgram = GlHelper.createProgram(LINE_VERTEX_SHADER, LINE_FRAGMENT_SHADER);
        }
        GLES20.glUseProgram(selectionProgram);
        int position = GLES20.glGetAttribLocation(selectionProgram, "vPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, selectionBuffer);
        GLES20.glLineWidth(3f);
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glUseProgram(0);
    }

    /**
     * Asks for a new frame after an overlay changed.
     */
    protected void onRedraw() {
        requestRender();
    }

    /**
     * Frees the GL objects of the overlays and filters.
     */
    protected void onRelease() {
        for (BaseOverlay overlay : overlays) {
            ((GlOverlay) overlay).release();
        }
        if (mainFilter != null) {
            mainFilter.release();
        }
        if (backgroundOverlay != null) {
            backgroundOverlay.release();
        }
    }

    /**
     * When the context does not survive the pause, the GL objects are freed first and rebuilt by
     * onInit on the next surface.
     */
    @Override
    public void onPause() {
        if (!getPreserveEGLContextOnPause()) {
            queueEvent(this::onRelease);
        }
        super.onPause();
    }

    public void addOverlay(BaseOverlay overlay, boolean select) {
        overlay.setViewSize(viewWidth, viewHeight);
        overlays.add(overlay);
        queueEvent(((GlOverlay) overlay)::init);
        if (select) {
            selectedOverlay = overlay;
            callback.onOverlaySelect(overlay);
        }
        requestRender();
    }

    public void addStickers(String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            addOverlay(new ImageOverlay(paths[i], 0), i == paths.length - 1);
        }
    }

    public void removeTextOverlay(BaseOverlay overlay) {
        removeOverlay(overlay);
    }

    public void removeImageOverlay(BaseOverlay overlay) {
        removeOverlay(overlay);
    }

    private void removeOverlay(BaseOverlay overlay) {
        overlays.remove(overlay);
        if (selectedOverlay == overlay) {
            selectedOverlay = null;
        }
        queueEvent(((GlOverlay) overlay)::release);
        callback.onOverlayRemoved(overlay);
        requestRender();
    }

    public void moveToFront(List<BaseOverlay> list, BaseOverlay overlay) {
        list.remove(overlay);
        list.add(overlay);
    }

    public BaseOverlay getSelectedOverlay() {
        return selectedOverlay;
    }

    public void clearSelection() {
        selectedOverlay = null;
        requestRender();
    }

    /**
     * The operations (e.g. {transition, effect}) applied to mainFilter.
     */
    public void setOperation(CollageLayout... operations) {
        this.operations = operations;
        if (mainFilter != null) {
            mainFilter.setOperations(operations);
        }
        requestRender();
    }

    /**
     * Width/height ratio of the edited picture; the view is already sized to it by its container,
     * so it only draws again.
     */
    public void setWhRatio(float whRatio) {
        requestRender();
    }

    public void setEnableOverlayRotate(boolean enable) {
        overlayRotateEnabled = enable;
    }

    /**
     * Selects the overlay under the point; the callback hears of changes (and of every tap on a
     * ReselectableOverlay). Returns the overlay, or null.
     */
    @Override
    public BaseOverlay selectOverlay(OverlayTouchDetector.TouchPoint touchPoint) {
        BaseOverlay overlay = findOverlay(overlays, touchPoint);
        if (overlay != selectedOverlay || overlay instanceof ReselectableOverlay) {
            selectedOverlay = overlay;
            callback.onOverlaySelect(overlay);
        }
        requestRender();
        return overlay;
    }

    /**
     * The hook findOverlay(TouchPoint) first, else the topmost overlay of the list whose rotated
     * rectangle contains the point.
     */
    public BaseOverlay findOverlay(List<BaseOverlay> list, OverlayTouchDetector.TouchPoint touchPoint) {
        BaseOverlay found = findOverlay(touchPoint);
        if (found != null) {
            return found;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            BaseOverlay overlay = list.get(i);
            float dx = touchPoint.getX() - (getWidth() / 2f + overlay.getPosX());
            float dy = touchPoint.getY() - (getHeight() / 2f + overlay.getPosY());
            double r = overlay.getRotation();
            double lx = dx * Math.cos(r) + dy * Math.sin(r);
            double ly = -dx * Math.sin(r) + dy * Math.cos(r);
            if (Math.abs(lx) <= overlay.getBaseWidth() * overlay.getScale() / 2f
                    && Math.abs(ly) <= overlay.getBaseHeight() * overlay.getScale() / 2f) {
                return overlay;
            }
        }
        return null;
    }

    /**
     * Lets a subclass pick an overlay for the point before the overlay list is searched.
     */
    protected BaseOverlay findOverlay(OverlayTouchDetector.TouchPoint touchPoint) {
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                selectOverlay(new OverlayTouchDetector.TouchPoint(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2 && selectedOverlay != null) {
                    startSpacing = spacing(event);
                    startAngle = angle(event);
                    startScale = selectedOverlay.getScale();
                    startRotation = selectedOverlay.getRotation();
                }
                moved = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                if (selectedOverlay != null && moved) {
                    if (event.getPointerCount() >= 2) {
                        selectedOverlay.setScale(startScale * spacing(event) / startSpacing);
                        if (overlayRotateEnabled) {
                            selectedOverlay.setRotation(startRotation + angle(event) - startAngle);
                        }
                    } else {
                        selectedOverlay.setX(selectedOverlay.getPosX() + event.getX() - lastX);
                        selectedOverlay.setY(selectedOverlay.getPosY() + event.getY() - lastY);
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    callback.onOverlayMove(selectedOverlay);
                    onRedraw();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on an overlay only selects it; a tap elsewhere is a click on the view.
                if (!moved && selectedOverlay == null) {
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }
}
