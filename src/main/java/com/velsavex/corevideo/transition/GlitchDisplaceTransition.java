/*
 * Glitch transition: each frame's own colour shifts where the other frame is sampled, the outgoing
 * side is replaced by a doubled gray, and ease1(blendAlpha) weights the final mix. The main string
 * calls displace, ease1, ease2 and the two samplers defined in getShaderFunctions, so both strings
 * are needed together.
 */
package com.velsavex.corevideo.transition;

public class GlitchDisplaceTransition extends ShaderTransition {

	public GlitchDisplaceTransition() {
		super();
		transitionName = "GlitchDisplace";
	}

	@Override
	public String getMainShader() {
		// disp scales with 1-ease1, so its shift of the incoming frame dies out as blendAlpha
		// nears 1; disp2 scales with ease2, which rises fast, e.g. ease2(0.5) = 1-2^-5 ≈ 0.969.
		// gray weights the per-channel minimum of the two shifted samples.
		return
		"vec2 uv= textureCoordinate;\n"+
		" vec2 p = uv.xy / vec2(1.0).xy;\n" +
		"  vec3 color1 = getFromColor(p);\n" +
		"  vec3 color2 = getToColor(p);\n" +
		"  vec2 disp = displace(color1, p, 0.33, 0.7, 1.0-ease1(blendAlpha));\n" +
		"  vec2 disp2 = displace(color2, p, 0.33, 0.5, ease2(blendAlpha));\n" +

		"  vec3 dColor1 = getToColor(disp);\n" +
		"  vec3 dColor2 = getFromColor(disp2);\n" +

		"  float val = ease1(blendAlpha);\n" +
		"  vec3 gray = vec3(dot(min(dColor2, dColor1).rgb, vec3(0.299, 0.587, 0.114)));\n" +
		"  dColor2 = vec3(gray);\n" +
		"  dColor2 *= 2.0;\n" +

		"  color1 = mix(color1, dColor2, smoothstep(0.0, 0.5, blendAlpha));\n" +
		"  color2 = mix(color2, dColor1, smoothstep(1.0, 0.5, blendAlpha));\n" +

		"  texel= mix(color1, color2, val);";
	}

	@Override
	public String getShaderFunctions() {
		// In displace, each axis moves by (tex*(dotDepth-textureDepth) +
		// dotDepth*textureDepth)*strength, using tex.r for x and tex.g for y; with 0.33 and 0.7, a
		// channel of 1 gives -0.139 and a channel of 0 gives +0.231. ease1 maps 0.25 to 0.0156,
		// 0.5 to 0.5 and 0.75 to 0.984.
		return //rand
		"highp float rand(vec2 co)\n" +
		"{\n" +
		"    highp float a = 12.9898;\n" +
		"    highp float b = 78.233;\n" +
		"    highp float c = 43758.5453;\n" +
		"    highp float dt= dot(co.xy ,vec2(a,b));\n" +
		"    highp float sn= mod(dt,3.14);\n" +
		"    return fract(sin(sn) * c);\n" +
		"}\n"+

		"vec3 getFromColor(vec2 xy){\n" +
		"   return texture2D(inputImageTexture1, cllCoord1(xy.x, xy.y)).rgb;\n" +
		"} \n"+
		"vec3 getToColor(vec2 xy){\n" +
		"   return texture2D(inputImageTexture7, cllCoord2(xy.x, xy.y)).rgb;\n" +
		"} \n"+

		"float voronoi( in vec2 x ) {\n" +
		"    vec2 p = floor( x );\n" +
		"    vec2 f = fract( x );\n" +
		"    float res = 8.0;\n" +
		"    for( float j=-1.; j<=1.; j++ )\n" +
		"    for( float i=-1.; i<=1.; i++ ) {\n" +
		"        vec2  b = vec2( i, j );\n" +
		"        vec2  r = b - f + rand( p + b );\n" +
		"        float d = dot( r, r );\n" +
		"        res = min( res, d );\n" +
		"    }\n" +
		"    return sqrt( res );\n" +
		"}\n" +
		"\n" +
		"vec2 displace(vec3 tex, vec2 texCoord, float dotDepth, float textureDepth, float strength) {\n" +
		"    float b = voronoi(.003 * texCoord + 2.0);\n" +
		"    float g = voronoi(0.2 * texCoord);\n" +
		"    float r = voronoi(texCoord - 1.0);\n" +
		"    vec3 dt = tex * 1.0;\n" +
		"    vec3 dis = dt * dotDepth + 1.0 - tex * textureDepth;\n" +
		"\n" +
		"    dis.x = dis.x - 1.0 + textureDepth*dotDepth;\n" +
		"    dis.y = dis.y - 1.0 + textureDepth*dotDepth;\n" +
		"    dis.x *= strength;\n" +
		"    dis.y *= strength;\n" +
		"    vec2 res_uv = texCoord ;\n" +
		"    res_uv.x = res_uv.x + dis.x - 0.0;\n" +
		"    res_uv.y = res_uv.y + dis.y;\n" +
		"    return res_uv;\n" +
		"}\n" +
		"\n" +
		"float ease1(float t) {\n" +
		"  return t == 0.0 || t == 1.0\n" +
		"    ? t\n" +
		"    : t < 0.5\n" +
		"      ? +0.5 * pow(2.0, (20.0 * t) - 10.0)\n" +
		"      : -0.5 * pow(2.0, 10.0 - (t * 20.0)) + 1.0;\n" +
		"}\n" +
		"float ease2(float t) {\n" +
		"  return t == 1.0 ? t : 1.0 - pow(2.0, -10.0 * t);\n" +
		"}\n";

	}



}
