/*
 * Drop ripple: outside a circle of radius blendAlpha about the centre the frames simply
 * cross-fade; inside it, the outgoing frame is read at an offset along the direction from the
 * centre.
 */
package com.velsavex.corevideo.transition;

public class WaterDropTransition extends ShaderTransition {

	public WaterDropTransition() {
		super();
		transitionName = "WaterDrop";
	}

	@Override
	public String getMainShader() {
		// With amplitude and speed both 30, the offset is dir*sin(30*(dist-blendAlpha)), which is
		// zero at the circle's edge, so the two branches meet without a jump.
		return
		" vec2 p= textureCoordinate;\n"+
		"vec2 dir = p - vec2(.5);\n" +
		"  float dist = length(dir);\n" +
		"\n" +
		"  if (dist > blendAlpha) {\n" +
		"    texel= mix(getFromColor( p), getToColor( p), blendAlpha);\n" +
		"  } else {\n" +
		"    vec2 offset = dir * sin(dist * amplitude - blendAlpha * speed);\n" +
		"    texel= mix(getFromColor( p + offset), getToColor( p), blendAlpha);\n" +
		"  }"	;
	}

	@Override
	public String getShaderFunctions() {
		return
		"const float amplitude = 30.0;\n" +
		"const float speed = 30.0; \n"+
		"vec3 getFromColor(vec2 xy){\n" +
		"   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
		"} \n"+
		"vec3 getToColor(vec2 xy){\n" +
		"   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
		"} \n";
	
	}

}
