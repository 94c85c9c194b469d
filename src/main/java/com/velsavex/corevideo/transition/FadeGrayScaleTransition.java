/*
 * Grayscale cross-fade: texel mixes the two sampled frames by blendAlpha while each frame is also
 * blended with its own gray version, the gray being one weighted sum of r, g and b copied to all
 * three channels.
 */
package com.velsavex.corevideo.transition;

public class FadeGrayScaleTransition extends ShaderTransition {
	
	public FadeGrayScaleTransition() {
		super();
		transitionName = "FadeGrayScale";
	}

	@Override
	public String getMainShader() {
		// The incoming frame stays fully gray until blendAlpha reaches 0.3 (intensity) and regains
		// full colour at 1.
		return
		" vec2 uv= textureCoordinate;\n"+
		"vec3 fc = getFromColor(uv);\n" +
		"  vec3 tc = getToColor(uv);\n" +
		"  texel= mix(\n" +
		"    mix(grayscale(fc.rgb), fc, smoothstep(1.0-intensity, 0.0, blendAlpha)),\n" +
		"    mix(grayscale(tc.rgb), tc, smoothstep(    intensity, 1.0, blendAlpha)),\n" +
		"    blendAlpha);";
	}

	@Override
	public String getShaderFunctions() {
		return
		"const float intensity = 0.3; \n"+
		"vec3 grayscale (vec3 color) {\n" +
		"  return vec3(0.2126*color.r + 0.7152*color.g + 0.0722*color.b);\n" +
		"}"+

		"vec3 getFromColor(vec2 xy){\n" +
		"   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
		"} \n"+
		"vec3 getToColor(vec2 xy){\n" +
		"   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
		"} \n";
	
	}
	
	

}
