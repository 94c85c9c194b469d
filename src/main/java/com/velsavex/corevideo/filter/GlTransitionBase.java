/*
 * Draws a full-screen transition pass that is always animated, clears before drawing and does not
 * blend. setFrame converts the frame number into seconds, and onSetUniforms passes that value to
 * the shader as iGlobalTime. The fragment shader is the shared OES shader, with its extension line
 * swapped for one of two variants chosen by the module mode.
 */
package com.velsavex.corevideo.filter;

import android.opengl.GLES20;

import com.velsavex.corephoto.gl.overlay.base.GlOverlay;
import com.velsavex.corephoto.render.shader.ShaderSources;
import com.xcsz.module.base.ModuleConfig;

public class GlTransitionBase extends GlOverlay {

    /**
     * Elapsed seconds. setFrame writes it and onSetUniforms reads it, so a frame change only shows
     * after the redraw that setFrame requests.
     */
    private float globalTime;

    public GlTransitionBase() {
        animated = true;
        blendEnabled = false;
        clearEnabled = true;
        visible = true;
    }

    @Override
    protected String getFragmentShader() {
        String s = ShaderSources.oesFragmentShader;
        String replacement;
        // the OES extension line is swapped depending on the configured mode
        if (ModuleConfig.getInstance().getMode() == 1) {
            replacement = ShaderSources.oesExtensionAlternative;
        } else {
            replacement = ShaderSources.oesExtensionDefault;
        }
        s = s.replace(ShaderSources.oesExtension, replacement);
        return s;
    }

    @Override
    public void setFrame(int frames) {
        super.setFrame(frames);
        // iGlobalTime is in seconds, counted at the 30 fps default recording rate.
        globalTime = frames / 30f;
        // Requests a redraw so that the new time reaches the shader. For example, frame 45 gives
        // 1.5 s.
        invalidate();
    }

    @Override
    protected void onSetUniforms() {
        super.onSetUniforms();
        // The location is looked up again on every upload; if the shader lacks iGlobalTime it is
        // -1, and GL ignores the glUniform1f call.
        int location = GLES20.glGetUniformLocation(this.program, "iGlobalTime");
        GLES20.glUniform1f(location, this.globalTime);
    }
}
