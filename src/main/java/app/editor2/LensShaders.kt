/*
 * Supplies two GLSL ES fragment shaders that draw a circular magnifier centred on (point_x,
 * point_y); point_y is used as 1 - point_y, so it runs opposite to texture y. Both scale the
 * shorter axis so the lens stays round, and they treat size as the lens diameter in units of the
 * image's longer side. Both zoom the inside by intensity + 1 and draw a ring in colour, or in the
 * surrounding image when alpha is 0. The blurred variant shows blurredTexture outside the lens and
 * dashes its ring.
 */
package app.editor2

object LensShaders {
    public fun getLensShader(): String {
        return lensShader
    }

    public fun getBlurredLensShader(): String {
        return blurredLensShader
    }

    /**
     * With intensity 1, scale is 2, so a pixel 0.1 from the centre samples the input 0.05 away, a
     * 2x zoom. On a 1000 by 2000 portrait image, x offsets are halved, and size 0.4 makes the lens
     * 800 pixels across. The ring spreads size * 0.02 on each side of the edge, peaks at
     * mouse_dist = size and is squared to tighten its falloff.
     */
    private val lensShader = """precision highp float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float inputWidth;
uniform float inputHeight;
uniform float point_x;
uniform float point_y;
uniform float size;
uniform float intensity;
uniform vec3 color;
uniform float alpha;

void main(){
    float x = point_x;
    float y = 1.0 - point_y;
    vec2 mouse_uv = vec2(x - 0.5, y - 0.5);
    float scale = intensity + 1.0;
    float sizeValue = size;
    float lineValue = size * 0.02;
    vec3 intensityOut = color.rgb;
    
    vec4 color1 = texture2D(inputImageTexture, textureCoordinate);
    
    vec2 uv = textureCoordinate - 0.5;
    if(inputWidth<inputHeight) {
        uv.x *= inputWidth / inputHeight;
        mouse_uv.x *= inputWidth / inputHeight;
    } else {
        uv.y *= inputHeight / inputWidth;
        mouse_uv.y *= inputHeight / inputWidth;
    }
    
    float mouse_dist = length(uv - mouse_uv) * 2.0;
    
    vec4 curColor = texture2D(inputImageTexture, (textureCoordinate - vec2(x, y)) / scale + vec2(x, y));
    vec4 resultColorOut = color1;
    vec4 resultColor = mix(curColor, resultColorOut, smoothstep(sizeValue - 0.0005, sizeValue + 0.0005, mouse_dist));
    
    float circleW = lineValue;
    float circle = smoothstep(sizeValue - circleW, sizeValue, mouse_dist) * smoothstep(sizeValue + circleW, sizeValue, mouse_dist);
    circle *= circle;
    
    vec4 mixColor = vec4(intensityOut, 1.0);
    if (alpha == 0.0) {
        mixColor = resultColorOut;
    }
    
    gl_FragColor = mix(resultColor, mixColor, circle);
}
"""

    /**
     * The ring half-width is intensity * 0.003 + 0.005, so it thickens with zoom. The ring is cut
     * into dashes by angle around the centre: the gap is 0.025 / size radians (size 0.5 gives
     * 0.05), and the first 70% of each period is drawn. The ring colour mixes the
     * insideImageTexture texel at (0, 0.5) with colour by that texel's alpha: alpha 1 gives colour
     * and alpha 0 gives the texel.
     */
    private val blurredLensShader = """precision highp float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D insideImageTexture;
uniform sampler2D blurredTexture;
uniform float inputWidth;
uniform float inputHeight;
uniform float point_x;
uniform float point_y;
uniform float size;
uniform float intensity;
uniform vec3 color;
uniform float alpha;

void main(){
    float x = point_x;
    float y = 1.0 - point_y;
    vec2 mouse_uv = vec2(x - 0.5, y - 0.5);
    float scale = intensity + 1.0;
    float sizeValue = size;
    vec3 intensityOut = color.rgb;

    vec2 uv = textureCoordinate - 0.5;
    if(inputWidth<inputHeight) {
        uv.x *= inputWidth / inputHeight;
        mouse_uv.x *= inputWidth / inputHeight;
    } else {
        uv.y *= inputHeight / inputWidth;
        mouse_uv.y *= inputHeight / inputWidth;
    }

    float mouse_dist = length(uv - mouse_uv) * 2.0;

    vec2 circleUV = (textureCoordinate - vec2(x, y)) / scale + vec2(x, y);
    vec4 color1 = texture2D(blurredTexture, textureCoordinate);
    vec4 curColor = texture2D(inputImageTexture, circleUV);
    vec4 resultColorOut = color1;
    vec4 resultColor = mix(curColor, resultColorOut, smoothstep(sizeValue - 0.0005, sizeValue + 0.0005, mouse_dist));

    float line = intensity * 0.003 + 0.005;
    float circleW = line;
    float circle = smoothstep(sizeValue-circleW*1.0, sizeValue-circleW*0.5, mouse_dist) * smoothstep(sizeValue+circleW*1.0, sizeValue+circleW*0.5, mouse_dist);
    circle *= circle;

    float mask = atan(uv.y - mouse_uv.y, uv.x - mouse_uv.x);
    float gap = 0.1 / sizeValue * 0.25;
    mask = step(mod(mask, gap), gap * 0.7);
    circle *= mask;

    vec4 mixColor = vec4(intensityOut, 1.0);
    if (alpha == 0.0) {
       mixColor = resultColorOut;
    }
    
    vec4 circleColor = texture2D(insideImageTexture, vec2(0, 0.5));
    vec4 customColor = mix(circleColor, mixColor, circleColor.a);

    gl_FragColor = mix(resultColor, customColor, circle);
}
"""
    }
