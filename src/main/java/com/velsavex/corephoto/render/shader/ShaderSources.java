/*
 * Builds two variants of one fragment shader that differ only in the sampler type: a plain 2D
 * texture or an external OES texture.
 */
package com.velsavex.corephoto.render.shader;

import com.velsavex.corephoto.opengl.shader.GLShaderConstants;

/**
 * Single-texture fragment shaders. Both read varying textureCoordinate and carry the splice points
 * of GLShaderConstants, so operations can be added to them.
 */
public final class ShaderSources {

    /**
     * require makes compilation fail without the extension, while the alternative's enable only
     * turns it on where present.
     */
    public static final String oesExtension = "#extension GL_OES_EGL_image_external : require\n";

    public static final String oesExtensionDefault = oesExtension;

    public static final String oesExtensionAlternative = "#extension GL_OES_EGL_image_external : enable\n";

    /**
     * Left without precision and sampler declarations so each variant can prepend its own. uColor
     * is blended over the result by its own alpha, so alpha 0 leaves the image unchanged and alpha
     * 1 replaces it; uAlpha then scales the final opacity.
     */
    private static final String BODY =
            "varying vec2 textureCoordinate;\n" +
            "uniform float blendAlpha;\n" +
            "uniform float angle;\n" +
            "uniform float uAlpha;\n" +
            "uniform vec4 uColor;\n" +
            GLShaderConstants.FRAGMENT_GET_TEXEL_FRONT +
            "void main() {\n" +
            "float s = textureCoordinate.x;\n" +
            "float t = textureCoordinate.y;\n" +
            "vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "vec3 srcTexel = color.rgb;\n" +
            "vec3 desTexel = color.rgb;\n" +
            GLShaderConstants.FRAGMENT_GET_TEXEL_BACK +
            "vec4 result = mix(vec4(texel, alpha * color.a), uColor, uColor.a);\n" +
            "gl_FragColor = vec4(result.rgb, result.a * uAlpha);\n" +
            "}\n";

    public static final String fragmentShader =
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            BODY;

    /**
     * The extension directive comes first, ahead of any other code.
     */
    public static final String oesFragmentShader =
            oesExtension +
            "precision mediump float;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            BODY;
}
