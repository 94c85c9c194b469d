package com.velsavex.corephoto.opengl.shader;

/**
 * Pieces of the multi-texture fragment shaders. GlOverlay.setOperations splices the functions of
 * its operations right after FRAGMENT_GET_TEXEL_FRONT and their main code right after
 * FRAGMENT_GET_TEXEL_BACK, where texel and alpha are already declared.
 */
public final class GLShaderConstants {

    public static final String MULTI_TEXTURE_FRAGMENT_IN_UNIFORMS =
            " uniform sampler2D inputImageTexture1;\n" +
            " uniform sampler2D inputImageTexture7;\n" +
            " uniform float fW;\n" +
            " uniform float fH;\n";

    public static final String FRAGMENT_GET_TEXEL_FRONT = "// operation functions\n";

    public static final String FRAGMENT_GET_TEXEL_BACK = "vec3 texel = srcTexel;\nfloat alpha = 1.0;\n";
}
