package com.velsavex.corevideo.model.item;

/**
 * A timed overlay of the video editor. The start/end window (fractions 0..1 of the output, both
 * inclusive) is held by BaseOverlay, which every implementor extends.
 */
public interface TimedOverlay {
    void setProgress(float progress);

    void setScaleBase(float scaleBase);

    int getLayerIndex();

    float getProgress();

    float getScaleBase();

    float getStart();

    float getEnd();

    void setStart(float start);

    void setEnd(float end);
}
