/*
 * Renders video clips into a grid of frames for export, over either a blurred copy of the video or
 * a solid colour. initParams reads the overlay list, background settings and grid layout from the
 * intent. onSurfaceCreated then builds the GL filters and one overlay renderer per layout frame,
 * and onSizeChanged sizes them. For each video frame, drawVideoFrame may blur a 150x150 render of
 * the frame, paints the background, then draws each frame's overlay in its own viewport. Renderer
 * i is paired with overlay i and layout frame i, so the overlay list needs at least as many items
 * as the layout has frames.
 */
package com.velsavex.corevideo.render;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.velsavex.corephoto.collage.layout.CollageLayout;
import com.velsavex.corephoto.gl.effect.layout.grid.FrameGridLayout;
import com.velsavex.corephoto.gl.filter.BaseFilter;
import com.velsavex.corephoto.gl.filter.Blur_Gaussian;
import com.velsavex.corephoto.gl.overlay.base.BaseOverlay;
import com.velsavex.corephoto.support.effect.EffectFactory;
import com.velsavex.corevideo.filter.layer.TextureLayer;
import com.velsavex.corevideo.model.VideoClip;
import com.velsavex.corevideo.model.item.OverlayItem;
import com.velsavex.corevideo.storage.MediaUtils;
import com.xcsz.module.base.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class OverlayRenderService extends ExportService {

    private List<OverlayItem> overlays;
    /**
     * Index i here matches layout frame i. The list is created in initParams and filled in
     * onSurfaceCreated.
     */
    private List<BaseOverlay> overlayRenderers;
    /**
     * Renders the first clip at 150x150 into the blur filter's framebuffer, the only place it is
     * drawn.
     */
    private TextureLayer overlayFilter;
    private BaseFilter backgroundFilter;
    private Blur_Gaussian blurFilter;
    private FrameGridLayout layout;

    /**
     * 1 uses the blurred video as the background; any other value uses backgroundColor.
     */
    private int backgroundType;
    private int backgroundColor; //背景色
    private int blurLevel;

    protected Class getActivityClass(int processAction) {
        throw new AbstractMethodError();
    }

    @Override
    protected void initParams(Intent intent) throws Exception {
        super.initParams(intent);

        // Fails on the first clip MediaUtils rejects, naming its path, so nothing below runs.
        for(VideoClip model : videoModels){
            if(!MediaUtils.isVideoValid(model)){
                throw new RuntimeException("Some video file not valid:"+model.path);
            }
        }

        overlays = intent.getParcelableArrayListExtra("INTENT_VIDEO_OVERLAYS");
        overlayRenderers = new ArrayList<>();

        backgroundColor = intent.getIntExtra("INTENT_VIDEO_BG_COLOR",0xffffffff);
        backgroundType = intent.getIntExtra("INTENT_VIDEO_BG_TYPE",1);
        if(backgroundType == 2){
            backgroundColor = intent.getIntExtra("INTENT_VIDEO_BG_COLOR",0xffffffff);
        }
        // Values outside 0..25, such as 30 or -1, fall back to 25, the same as the default.
        blurLevel = intent.getIntExtra("INTENT_BLUR_LEVEL",25);
        if(blurLevel < 0 || blurLevel > 25){
            blurLevel = 25;
        }

        int layoutIndex = intent.getIntExtra("INTENT_LAYOUT_INDEX",0);
        // The extra indexes the list that EffectFactory.getEffects(5) returns, and that entry must
        // be a FrameGridLayout or the cast throws.
        layout = (FrameGridLayout)EffectFactory.getEffects(5).get(layoutIndex);
        layout.setSize(videoWidth,videoHeight);
        layout.computeFrames();
        if(layout.getFrameCount() == 1){
            layout.setBorderWidth(0);
        }else{
            layout.setBorderWidth(0.02f);
        }
    }

    @Override
    protected void drawVideoFrame(SurfaceTexture surfaceTexture,long timeStamp) {
        // The blur pass runs only for the blurred background, and only when the first overlay has
        // type 0 or the grid has several frames. Otherwise the background samples whatever the
        // blur texture last held.
        if(backgroundType == 1){
            if(overlayRenderers.get(0).getType() == 0 || layout.getFrameCount() > 1){
                // The video is drawn at 150x150, matching overlayFilter's output size, and then
                // blurred. This must come before backgroundFilter.draw, because that filter
                // samples the blur output texture.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, blurFilter.getFramebufferId());
                GLES20.glViewport(0, 0, 150, 150);
                surfaceTexture.getTransformMatrix(overlayFilter.getStMatrix());
                overlayFilter.draw();
                blurFilter.draw();
            }
        }

        // Back to the default framebuffer at full size, so the first background draw covers the
        // whole output.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, videoWidth, videoHeight);
        backgroundFilter.draw();   //背景图像
        for (int i = 0; i < layout.getFrameCount(); i++) {
            RectF rect = layout.getFrameRect(i);
            // Frame rects keep left and top as fractions, with width and height as fractions in
            // right and bottom. For example, right 0.5 on a 1280 px wide video gives a 640 px
            // frame.
            float w = rect.right * videoWidth;
            float h = rect.bottom * videoHeight;
            if (w <= 0 || h <= 0) {
                continue;
            }
            // A bordered frame first gets the background redrawn in its border rect, with the
            // texture rect set to that rect. resetMatrix restores the default mapping for later
            // draws.
            if(layout.hasBorder(i)){    //需要背景
                RectF trueRect = layout.getBorderRect(i);   //实际的
                float rw = trueRect.right;
                float rh = trueRect.bottom;
                GLES20.glViewport((int)(trueRect.left * videoWidth),(int)(trueRect.top * videoHeight),(int)(rw * videoWidth),(int)(rh * videoHeight));
                backgroundFilter.setTextureRect(trueRect);
                backgroundFilter.draw();
                backgroundFilter.resetMatrix();  //使用一次恢复为默认矩阵
            }


            // The overlay is then drawn inside the frame, over the border fill, using the surface
            // texture's current transform.
            GLES20.glViewport((int)(rect.left * videoWidth), (int)(rect.top * videoHeight),(int)w,(int)h);
            BaseOverlay overlayRenderer = overlayRenderers.get(i);
            surfaceTexture.getTransformMatrix(((TextureLayer) overlayRenderer).getStMatrix());
            overlayRenderer.draw();
        }
    }




    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();

        // The blur filter must exist before the background filter, which takes its output texture.
        blurFilter = new Blur_Gaussian(blurLevel);
        blurFilter.initFramebuffer();
        blurFilter.init();

        backgroundFilter = new BaseFilter();   //背景色或者背景图:
        backgroundFilter.init();
        if(backgroundType == 1){
            backgroundFilter.setAlpha(0.5f);
            backgroundFilter.setTextureId(blurFilter.getOutputTexture());
        }else{
            backgroundFilter.setBackgroundColor(backgroundColor);
        }
        backgroundFilter.update();
        // overlayFilter and the first renderer both come from overlays.get(0). The loop needs at
        // least getFrameCount() overlays, or get throws.
        overlayFilter = createVideoOverlay(overlays.get(0));

        for(int i=0;i<layout.getFrameCount();i++){
            overlayRenderers.add(createOverlayRenderer(overlays.get(i),i));
        }
    }

    @Override
    public void onSizeChanged(float width, float height) {
        super.onSizeChanged(width, height);
        for(int i=0;i<overlayRenderers.size();i++){
            BaseOverlay overlayRenderer = overlayRenderers.get(i);
            float fragAngle = overlayRenderer.getRotation();   //界面端角度
            // This is the bounding box of the rotated rectangle, with the angle in radians as
            // Math.cos expects. For example, 100x50 at 0 or π gives 100x50, and at π/2 gives 50x100.
            float rWidth = (float)(width * Math.abs(Math.cos(fragAngle)) + height * Math.abs(Math.sin(fragAngle)));   //斜边在x轴的投影
            float rHeight = (float)(width * Math.abs(Math.sin(fragAngle)) + height * Math.abs(Math.cos(fragAngle)));       //斜边在y轴的投影
            Logger.log("BaseService","onVideoChanged: width:"+width+" height:"+height
                    +" rWidth:"+rWidth+" rHeight:"+rHeight+" fragAngle:"+fragAngle);
            overlayRenderer.setWidth(rWidth);
            overlayRenderer.setHeight(rHeight);
            overlayRenderer.setPositionWidth(rWidth);
            overlayRenderer.setPositionHeight(rHeight);
            layout.getFrameCount();
            ((TextureLayer)overlayRenderer).refresh();
        }
        // overlayFilter keeps the unrotated size and the 150x150 output that the blur pass uses.
        overlayFilter.setWidth(width);
        overlayFilter.setHeight(height);
        overlayFilter.setOutputSize(150f,150f);
    }


    private BaseOverlay createOverlayRenderer(OverlayItem model,int index) {
        TextureLayer renderer = new TextureLayer();
        renderer.init();

        // The item's centre is relative to its own canvas size, while the renderer's canvas is the
        // frame's size in pixels.
        float originWidth = model.getCanvasWidth();
        float originHeight = model.getCanvasHeight();
        RectF rect = layout.getFrameRect(index);
        float w = rect.right * videoWidth;
        float h = rect.bottom * videoHeight;

        renderer.setType(model.getType());
        renderer.setAlpha(model.getAlpha());
        renderer.setScale(model.getScale());
        renderer.setRotation(model.getRotation());
        renderer.setCanvasWidth(w);
        renderer.setCanvasHeight(h);
        // The centre offset is mapped from the origin size into frame pixels. For example, 270 of
        // 1080 in a 640 px frame gives 160.
        renderer.setX(model.getCenterX() / originWidth * w);   //cx
        renderer.setY(model.getCenterY() / originHeight * h);  //cy
        // Display width and height are passed through unscaled, unlike the centre.
        renderer.setDisplayWidth(model.getWidth());   //宽度
        renderer.setDisplayHeight(model.getHeight());   //高度
        renderer.setMirrored(model.getFlipX());
        renderer.setCornerRadius(model.getCornerRadius());
        // The item's effect index selects from effectItems, and that effect becomes the renderer's
        // only operation.
        CollageLayout effect = effectItems.get(model.getEffectIndex());
        renderer.setOperations(new CollageLayout[]{effect});

        Logger.log("BaseService"," cX:"+model.getCenterX()+" cY:"+model.getCenterY());

        return renderer;
    }

    private TextureLayer createVideoOverlay(OverlayItem model){
        // Only the first clip's dimensions are used, whichever overlay is passed.
        VideoClip videoModel = videoModels[0];
        TextureLayer textureLayer = new TextureLayer();
        textureLayer.setAlpha(model.getAlpha());
        textureLayer.setScale(model.getScale());
        textureLayer.setRotation(model.getRotation());

        //获取角度为0度的宽高
        textureLayer.setWidth(videoModel.width);
        textureLayer.setHeight(videoModel.height);
        textureLayer.setPositionWidth(videoModel.width);
        textureLayer.setPositionHeight(videoModel.height);
        // init runs after the sizes are set, and the 150x150 output matches the viewport of the
        // blur pass.
        textureLayer.init();
        textureLayer.setOutputSize(150f, 150f);
        return textureLayer;
    }
}
