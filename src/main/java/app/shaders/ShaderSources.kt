/*
 * Holds GLSL ES fragment shader source text, as string constants, for laying an overlay image over
 * each pixel of an input frame. Every shader reads the frame from inputImageTexture at
 * textureCoordinate. It then maps that point into the overlay's texture space, which may be
 * repeating tiles, staggered tiles, a centred band, a rotated copy or a copy that moves over time.
 * Finally it multiplies the overlay alpha by the alpha uniform and mixes the two colours. Sizes
 * such as inputWidth, inputHeight, bgWidth and bgHeight are pixel counts the caller sets as
 * uniforms, and the frame's own alpha passes through untouched.
 */
package app.shaders

/**
 * Serves only as a namespace: the sources live in the companion object, so callers read them as
 * ShaderSources.backgroundFragment and so on without an instance. The strings are plain text and
 * nothing here compiles or links them, so GLSL errors show up only when the GL driver compiles a
 * shader.
 */
class ShaderSources {
    /**
     * All six shaders end with the same mix. The overlay alpha a is first multiplied by the alpha
     * uniform. blendFunc, called with opacity 1.0 and mode 0, then returns just the overlay rgb
     * divided by a and clamped to 0..1, or black when a is 0. The output is base * (1 - a) + that
     * colour * a. For a texel of rgb 0.4 and a 0.8 with alpha 0.5, a becomes 0.4 and the colour
     * becomes 1.0, so the pixel is 0.6 of the base plus 0.4. The division uses the already scaled
     * a.
     */
    companion object {
        /**
         * Tiles or stretches bgImgTexture over the frame. When isPattenImage is 1, the pixel
         * position modulo the tile size picks the texel, so the image repeats every bgWidth by
         * bgHeight pixels. With inputWidth 1000, bgWidth 300 and x 0.5, 500 mod 300 = 200 gives a
         * tile x of 0.667, and tile y is flipped with 1.0 - y. Any other value stretches one copy
         * over the whole frame, sampled at (x, 1 - y). The first fgColor read at the mirrored
         * coordinate is replaced in both branches, so it never reaches the output.
         */
        val backgroundFragment : String = """precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D bgImgTexture;
uniform int upSideDown;
uniform int type;
uniform int isPattenImage;

uniform float bgWidth;
uniform float bgHeight;
uniform float inputHeight;
uniform float inputWidth;
uniform float alpha;

vec3 blendNormal(vec3 base, vec3 blend) {
    return blend;
}

vec3 blendNormal(vec3 base, vec3 blend, float opacity) {
    return (blendNormal(base, blend) * opacity + blend * (1.0 - opacity));
}

vec3 blendFunc(vec3 base, vec3 blend, float opacity, int blendMode) {
    if (blendMode == 0)
        return (blendNormal(base, blend) * opacity + base * (1.0 - opacity));
}

void main()
{   
    vec4 baseColor = texture2D(inputImageTexture, textureCoordinate);
    vec4 resultColor = baseColor;
    vec2 baseTextureCoordinate = vec2(1.0- textureCoordinate.x, textureCoordinate.y);
    vec4 fgColor = texture2D(bgImgTexture, baseTextureCoordinate);
    if (isPattenImage == 1) {
       float x = mod(textureCoordinate.x * inputWidth, bgWidth)/bgWidth;
       float y = mod(textureCoordinate.y * inputHeight, bgHeight)/bgHeight;
       fgColor = texture2D(bgImgTexture, vec2(x, 1.0 - y));
    } else {
       fgColor = texture2D(bgImgTexture, vec2(textureCoordinate.x, 1.0 - baseTextureCoordinate.y));
    }
    
    fgColor.a = fgColor.a * alpha;
     
    vec3 color = blendFunc(vec3(resultColor.rgb), vec3(clamp(fgColor.a > 0.0 ? fgColor.rgb * (1.0 / fgColor.a) : vec3(0.0), 0.0, 1.0)), 1.0, 0);
    resultColor.rgb = baseColor.rgb * (1.0 - fgColor.a) + vec3(color.rgb) * fgColor.a;
    resultColor.a = baseColor.a;
    gl_FragColor = resultColor;
}"""
        /**
         * Works like backgroundFragment, except that in pattern mode odd tile rows are shifted
         * sideways by half a tile width, giving a staggered layout while even rows stay put. The
         * row index is floor(y * inputHeight / bgHeight): with inputHeight 1000 and bgHeight 200,
         * y 0.3 gives 1.5, so row 1, which is odd. With inputWidth 1000 and bgWidth 300 the shift
         * is 0.15, so x 0.5 gives 350 mod 300 = 50, a tile x of 0.167. GLSL mod is a -
         * b*floor(a/b), so negative positions near the left edge still wrap into range: x 0.05
         * gives -100 mod 300 = 200.
         */
        val offsetTileFragment : String = """precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D bgImgTexture;
uniform int upSideDown;
uniform int type;
uniform int isPattenImage;

uniform float bgWidth;
uniform float bgHeight;
uniform float inputHeight;
uniform float inputWidth;

uniform float alpha;

vec3 blendNormal(vec3 base, vec3 blend) {
    return blend;
}

vec3 blendNormal(vec3 base, vec3 blend, float opacity) {
    return (blendNormal(base, blend) * opacity + blend * (1.0 - opacity));
}

vec3 blendFunc(vec3 base, vec3 blend, float opacity, int blendMode) {
    if (blendMode == 0)
        return (blendNormal(base, blend) * opacity + base * (1.0 - opacity));
}

void main()
{   
    vec4 baseColor = texture2D(inputImageTexture, textureCoordinate);
    vec4 resultColor = baseColor;
    vec2 baseTextureCoordinate = vec2(1.0- textureCoordinate.x, textureCoordinate.y);
    vec4 fgColor = texture2D(bgImgTexture, baseTextureCoordinate);
    if (isPattenImage == 1) {
         // 错位, 让两行之间上下两个bgImgTexture有 0.5 个 bgWidth 间隔差
        float value = floor(textureCoordinate.y * inputHeight / bgHeight);
        float offsetX = 0.0;
        if(mod(value, 2.0) != 0.0) {
            offsetX = bgWidth / 2.0 / inputWidth;
        }
        float x = mod((textureCoordinate.x - offsetX) * inputWidth, bgWidth)/bgWidth;
        float y = mod(textureCoordinate.y * inputHeight, bgHeight)/bgHeight;
        fgColor = texture2D(bgImgTexture, vec2(x, 1.0 - y));
    }else{
       fgColor = texture2D(bgImgTexture, vec2(textureCoordinate.x, 1.0 - baseTextureCoordinate.y));
    }
    
    fgColor.a = fgColor.a * alpha;
     
    vec3 color = blendFunc(vec3(resultColor.rgb), vec3(clamp(fgColor.a > 0.0 ? fgColor.rgb * (1.0 / fgColor.a) : vec3(0.0), 0.0, 1.0)), 1.0, 0);
    resultColor.rgb = baseColor.rgb * (1.0 - fgColor.a) + vec3(color.rgb) * fgColor.a;
    resultColor.a = baseColor.a;
    gl_FragColor = resultColor;
}"""
        /**
         * Draws watermarkTexture at its own pixel size, centred on a point that moves along a path
         * repeating every animationDuration. That value is a mod divisor, so it must be positive.
         * getCenter keys three points at 0, half and full duration: type 1 runs from (0,0) through
         * (0.5,0.5) to (1,1), while other types run x 0 to 1 with y 1, 0, 1. Type 8 uses
         * getCenter8's four points at thirds. The first segment bracketing the wrapped time is
         * linearly interpolated: duration 3 and time 4.5 wrap to 1.5, progress 0.5 in segment 1,
         * centre (0.5, 0.4). The centre's y is flipped into pixels, and pixels farther than half
         * the watermark size keep the base colour.
         */
        val watermarkAnimationFragment : String = """#define PI 3.141592653
precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform highp float inputHeight;
uniform highp float inputWidth;

uniform sampler2D watermarkTexture; // 要动画循环的水印纹理
uniform highp float watermarkWidth;
uniform highp float watermarkHeight;
uniform highp float animationDuration; // 动画一次循环的时间
uniform int animationType; // 动画类型
uniform float alpha;

uniform highp float time;
uniform highp float duration;

vec3 blendNormal(vec3 base, vec3 blend) {
    return blend;
}

vec3 blendNormal(vec3 base, vec3 blend, float opacity) {
    return (blendNormal(base, blend) * opacity + blend * (1.0 - opacity));
}

vec3 blendFunc(vec3 base, vec3 blend, float opacity) {
    return (blendNormal(base, blend) * opacity + base * (1.0 - opacity));
}

float getLinearValue(float cTime, float pTime, float nTime, float pValue, float nValue) {
    float offset = cTime - pTime;
    float dis = nTime - pTime;
    float progress = offset / dis;
    float dv = nValue - pValue;
    float value = pValue + dv * progress;
    return value;
}

vec2 getCenter(float time, float duration, int type) {
    float times[3];
    times[0] = 0.0;
    times[1] = duration / 2.0;
    times[2] = duration;

    float xPoints[3];
    if (type == 1) {
        xPoints[0] = 0.0;
        xPoints[1] = 0.5;
        xPoints[2] = 1.0;
    } else {
        xPoints[0] = 0.0;
        xPoints[1] = 0.5;
        xPoints[2] = 1.0;
    }

    float yPoints[3];
    if (type == 1) {
        yPoints[0] = 0.0;
        yPoints[1] = 0.5;
        yPoints[2] = 1.0;
    } else {
        yPoints[0] = 1.0;
        yPoints[1] = 0.0;
        yPoints[2] = 1.0;
    }

    float cTime = mod(time, duration);
    int pIndex = 0;
    int nIndex = 1;
    for(int i = 0; i < 2; i += 1) {
        float value = times[i];
        float nValue = times[i+1];
        if (value <= cTime && nValue >= cTime) {
            pIndex = i;
            nIndex = i+1;
            break;
        }
    }

    float pTime = times[pIndex];
    float nTime = times[nIndex];
    float pxValue = xPoints[pIndex];
    float nxValue = xPoints[nIndex];
    float pyValue = yPoints[pIndex];
    float nyValue = yPoints[nIndex];

    float x = getLinearValue(cTime, pTime, nTime, pxValue, nxValue);
    float y = getLinearValue(cTime, pTime, nTime, pyValue, nyValue);

    return vec2(x, y);
}

vec2 getCenter8(float time, float duration) {
    float times[4];
    times[0] = 0.0;
    times[1] = duration / 3.0;
    times[2] = duration / 3.0 * 2.0;
    times[3] = duration;

    float xPoints[4];
    xPoints[0] = 0.2;
    xPoints[1] = 1.0;
    xPoints[2] = 0.0;
    xPoints[3] = 0.8;

    float yPoints[4];
    yPoints[0] = 1.0;
    yPoints[1] = 0.6;
    yPoints[2] = 0.2;
    yPoints[3] = 0.0;

    const int count = 3;
    float cTime = mod(time, duration);
    int pIndex = 0;
    int nIndex = 1;
    for(int i = 0; i < count; i += 1) {
        float value = times[i];
        float nValue = times[i+1];
        if (value <= cTime && nValue >= cTime) {
            pIndex = i;
            nIndex = i+1;
            break;
        }
    }

    float pTime = times[pIndex];
    float nTime = times[nIndex];
    float pxValue = xPoints[pIndex];
    float nxValue = xPoints[nIndex];
    float pyValue = yPoints[pIndex];
    float nyValue = yPoints[nIndex];

    float x = getLinearValue(cTime, pTime, nTime, pxValue, nxValue);
    float y = getLinearValue(cTime, pTime, nTime, pyValue, nyValue);

    return vec2(x, y);
}

void main() {
    vec2 center = vec2(0.5);
    if (animationType == 8) {
        center = getCenter8(time, animationDuration);
    } else {
        center = getCenter(time, animationDuration, animationType);
    } 
   
    float x = center.x;
    float y = center.y;
    
    vec4 baseColor = texture2D(inputImageTexture, textureCoordinate);
    vec4 resultColor = baseColor;

    float cpX = inputWidth * x;
    float cpY = inputHeight * (1.0 - y);

    vec2 realCoord = textureCoordinate;
   
    vec2 imageCoord = vec2(inputWidth, inputHeight) * textureCoordinate;
    realCoord = (imageCoord - vec2(cpX, cpY)) / vec2(watermarkWidth, watermarkHeight) + vec2(0.5);
    realCoord.y = 1.0 - realCoord.y;

    if (realCoord.x < 0.0 || realCoord.x > 1.0 || realCoord.y < 0.0 || realCoord.y > 1.0) {
        gl_FragColor = resultColor;
        return;
    }

    vec4 watermarkColor = texture2D(watermarkTexture, realCoord);
    
    watermarkColor.a = watermarkColor.a * alpha;
    
    vec3 color = blendFunc(vec3(resultColor.rgb), vec3(clamp(watermarkColor.a > 0.0 ? watermarkColor.rgb * (1.0 / watermarkColor.a) : vec3(0.0), 0.0, 1.0)), 1.0);
    resultColor.rgb = baseColor.rgb * (1.0 - watermarkColor.a) + vec3(color.rgb) * watermarkColor.a;
    resultColor.a = baseColor.a;

    gl_FragColor = resultColor;
}"""
        /**
         * Repeats bgImgTexture in one horizontal band of tiles, bgHeight pixels tall and centred
         * vertically. layerSucaiAlign maps the pixel to tile space as (pixel - frame centre) /
         * tile size + 0.5, with the anchor fixed at the frame centre and scale 1. Its y is kept,
         * and its x is replaced by the pixel x modulo bgWidth. With inputHeight 1000 and bgHeight
         * 200, only y from 0.4 to 0.6 maps inside 0..1, and every other pixel returns the base
         * colour unchanged. The texture is sampled with y flipped.
         */
        val horizontalAlignFragment : String = """precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D bgImgTexture;
uniform int upSideDown;
uniform int type;
uniform int isPattenImage;

uniform float bgWidth;
uniform float bgHeight;
uniform float inputHeight;
uniform float inputWidth;

uniform float alpha;

vec2 rotate(vec2 videoImageCoord, vec2 centerImageCoord, float radianAngle) {
    vec2 rotateCenter = centerImageCoord;
    float rotateAngle = radianAngle;

    float cosRotateAngle = cos(rotateAngle);
    float sinRotateAngle = sin(rotateAngle);
    mat3 rotateMat = mat3(vec3(cosRotateAngle,-sinRotateAngle,0.0),
                        vec3(sinRotateAngle,cosRotateAngle,0.0),
                        vec3(0.0,0.0,1.0));
    vec3 deltaOffset;
    deltaOffset = rotateMat*vec3(videoImageCoord.x- rotateCenter.x,videoImageCoord.y- rotateCenter.y,1.0);
    videoImageCoord.x = deltaOffset.x+rotateCenter.x;
    videoImageCoord.y = deltaOffset.y+rotateCenter.y;
    return videoImageCoord;
}

vec3 blendNormal(vec3 base, vec3 blend) {
    return blend;
}

vec3 blendNormal(vec3 base, vec3 blend, float opacity) {
    return (blendNormal(base, blend) * opacity + blend * (1.0 - opacity));
}

vec2 layerSucaiAlign(vec2 videoUV, vec2 videoSize, vec2 sucaiSize, vec2 anchorImageCoord, float sucaiScale)
{
    vec2 videoImageCoord = videoUV * videoSize;
    vec2 sucaiUV= (videoImageCoord - anchorImageCoord)/(sucaiSize * sucaiScale) + vec2(0.5);
    return sucaiUV;
}

vec3 blendFunc(vec3 base, vec3 blend, float opacity, int blendMode) {
    if (blendMode == 0)
        return (blendNormal(base, blend) * opacity + base * (1.0 - opacity));
}

void main()
{   
    vec4 baseColor = texture2D(inputImageTexture, textureCoordinate);
    vec4 resultColor = baseColor;
    float width = inputWidth;
    float height = inputHeight;
    
    // 外居中对齐
    vec2 textSize = vec2(bgWidth, bgHeight);
    vec2 baseTexureSize = vec2(inputWidth, inputHeight);
    float centerX = 0.5;
    float centerY = 0.5;
    float textScale = 1.0;
    float rotation = 0.0;
    vec2 fullBlendAnchor = baseTexureSize * vec2(centerX, centerY);
    float scale = textScale;
    vec2 realCoord = vec2(textureCoordinate.x, textureCoordinate.y);
    
    float x = mod(textureCoordinate.x * inputWidth, bgWidth)/bgWidth;
    realCoord = layerSucaiAlign(textureCoordinate, baseTexureSize, textSize, fullBlendAnchor, scale);
    realCoord.x = x;
    float realY = 1.0 - realCoord.y;
    
    if (realCoord.x < 0. || realCoord.x > 1. || realCoord.y < 0. || realCoord.y > 1.) {
        gl_FragColor = baseColor;
        return;
    }
    
    vec4 fgColor = texture2D(bgImgTexture, vec2(realCoord.x, realY));
    
    fgColor.a = fgColor.a * alpha;
     
    vec3 color = blendFunc(vec3(resultColor.rgb), vec3(clamp(fgColor.a > 0.0 ? fgColor.rgb * (1.0 / fgColor.a) : vec3(0.0), 0.0, 1.0)), 1.0, 0);
    resultColor.rgb = baseColor.rgb * (1.0 - fgColor.a) + vec3(color.rgb) * fgColor.a;
    resultColor.a = baseColor.a;
    gl_FragColor = resultColor;
}"""
        /**
         * Mirrors horizontalAlignFragment with the axes swapped. y is tiled by the pixel y modulo
         * bgHeight, while x comes from the centred mapping, so tiles repeat down one column
         * bgWidth pixels wide in the horizontal middle. With inputWidth 1000 and bgWidth 250, only
         * x from 0.375 to 0.625 is drawn, and elsewhere the base colour is returned.
         */
        val verticalAlignFragment : String = """precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D bgImgTexture;
uniform int upSideDown;
uniform int type;
uniform int isPattenImage;

uniform float bgWidth;
uniform float bgHeight;
uniform float inputHeight;
uniform float inputWidth;

uniform float alpha;

vec2 rotate(vec2 videoImageCoord, vec2 centerImageCoord, float radianAngle) {
    vec2 rotateCenter = centerImageCoord;
    float rotateAngle = radianAngle;

    float cosRotateAngle = cos(rotateAngle);
    float sinRotateAngle = sin(rotateAngle);
    mat3 rotateMat = mat3(vec3(cosRotateAngle,-sinRotateAngle,0.0),
                        vec3(sinRotateAngle,cosRotateAngle,0.0),
                        vec3(0.0,0.0,1.0));
    vec3 deltaOffset;
    deltaOffset = rotateMat*vec3(videoImageCoord.x- rotateCenter.x,videoImageCoord.y- rotateCenter.y,1.0);
    videoImageCoord.x = deltaOffset.x+rotateCenter.x;
    videoImageCoord.y = deltaOffset.y+rotateCenter.y;
    return videoImageCoord;
}

vec3 blendNormal(vec3 base, vec3 blend) {
    return blend;
}

vec3 blendNormal(vec3 base, vec3 blend, float opacity) {
    return (blendNormal(base, blend) * opacity + blend * (1.0 - opacity));
}

vec2 layerSucaiAlign(vec2 videoUV, vec2 videoSize, vec2 sucaiSize, vec2 anchorImageCoord, float sucaiScale)
{
    vec2 videoImageCoord = videoUV * videoSize;
    vec2 sucaiUV= (videoImageCoord - anchorImageCoord)/(sucaiSize * sucaiScale) + vec2(0.5);
    return sucaiUV;
}

vec3 blendFunc(vec3 base, vec3 blend, float opacity, int blendMode) {
    if (blendMode == 0)
        return (blendNormal(base, blend) * opacity + base * (1.0 - opacity));
}

void main()
{   
    vec4 baseColor = texture2D(inputImageTexture, textureCoordinate);
    vec4 resultColor = baseColor;
    float width = inputWidth;
    float height = inputHeight;
    
    // 外居中对齐
    vec2 textSize = vec2(bgWidth, bgHeight);
    vec2 baseTexureSize = vec2(inputWidth, inputHeight);
    float centerX = 0.5;
    float centerY = 0.5;
    float textScale = 1.0;
    float rotation = 0.0;
    vec2 fullBlendAnchor = baseTexureSize * vec2(centerX, centerY);
    float scale = textScale;
    vec2 realCoord = vec2(textureCoordinate.x, textureCoordinate.y);
    
    float y = mod(textureCoordinate.y * inputHeight, bgHeight)/bgHeight;
    realCoord = layerSucaiAlign(textureCoordinate, baseTexureSize, textSize, fullBlendAnchor, scale);
    realCoord.y = y;
    float realY = 1.0 - realCoord.y;
    
    if (realCoord.x < 0. || realCoord.x > 1. || realCoord.y < 0. || realCoord.y > 1.) {
        gl_FragColor = baseColor;
        return;
    }
    
    vec4 fgColor = texture2D(bgImgTexture, vec2(realCoord.x, realY));
    
    fgColor.a = fgColor.a * alpha;
     
    vec3 color = blendFunc(vec3(resultColor.rgb), vec3(clamp(fgColor.a > 0.0 ? fgColor.rgb * (1.0 / fgColor.a) : vec3(0.0), 0.0, 1.0)), 1.0, 0);
    resultColor.rgb = baseColor.rgb * (1.0 - fgColor.a) + vec3(color.rgb) * fgColor.a;
    resultColor.a = baseColor.a;
    gl_FragColor = resultColor;
}"""
        /**
         * Places one bgWidth by bgHeight copy of bgImgTexture at the frame centre and turns it by
         * 3.1415/4.0 radians, about 45 degrees. The centred tile coordinate is scaled back to tile
         * pixels, rotated about the tile centre and divided by the tile size again, so the angle
         * is measured in pixels rather than in stretched texture units. Because GLSL builds mat3
         * from columns, rotate maps an offset (x, y) to (x cos + y sin, y cos - x sin), so an
         * offset of (100, 0) becomes about (70.7, -70.7). No bounds test follows, so samples
         * outside 0..1 take whatever the texture's wrap mode returns.
         */
        val rotatedAlignFragment : String = """precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D bgImgTexture;
uniform int upSideDown;
uniform int type;
uniform int isPattenImage;

uniform float bgWidth;
uniform float bgHeight;
uniform float inputHeight;
uniform float inputWidth;

uniform float alpha;

vec2 rotate(vec2 videoImageCoord, vec2 centerImageCoord, float radianAngle) {
    vec2 rotateCenter = centerImageCoord;
    float rotateAngle = radianAngle;

    float cosRotateAngle = cos(rotateAngle);
    float sinRotateAngle = sin(rotateAngle);
    mat3 rotateMat = mat3(vec3(cosRotateAngle,-sinRotateAngle,0.0),
                        vec3(sinRotateAngle,cosRotateAngle,0.0),
                        vec3(0.0,0.0,1.0));
    vec3 deltaOffset;
    deltaOffset = rotateMat*vec3(videoImageCoord.x- rotateCenter.x,videoImageCoord.y- rotateCenter.y,1.0);
    videoImageCoord.x = deltaOffset.x+rotateCenter.x;
    videoImageCoord.y = deltaOffset.y+rotateCenter.y;
    return videoImageCoord;
}

vec3 blendNormal(vec3 base, vec3 blend) {
    return blend;
}

vec3 blendNormal(vec3 base, vec3 blend, float opacity) {
    return (blendNormal(base, blend) * opacity + blend * (1.0 - opacity));
}

vec2 layerSucaiAlign(vec2 videoUV, vec2 videoSize, vec2 sucaiSize, vec2 anchorImageCoord, float sucaiScale)
{
    vec2 videoImageCoord = videoUV * videoSize;
    vec2 sucaiUV= (videoImageCoord - anchorImageCoord)/(sucaiSize * sucaiScale) + vec2(0.5);
    return sucaiUV;
}

vec3 blendFunc(vec3 base, vec3 blend, float opacity, int blendMode) {
    if (blendMode == 0)
        return (blendNormal(base, blend) * opacity + base * (1.0 - opacity));
}

void main()
{   
    vec4 baseColor = texture2D(inputImageTexture, textureCoordinate);
    vec4 resultColor = baseColor;
    float width = inputWidth;
    float height = inputHeight;
    
    // 外居中对齐
    vec2 textSize = vec2(bgWidth, bgHeight);
    vec2 baseTexureSize = vec2(inputWidth, inputHeight);
    float centerX = 0.5;
    float centerY = 0.5;
    float textScale = 1.0;
    float rotation = 0.0;
    vec2 fullBlendAnchor = baseTexureSize * vec2(centerX, centerY);
    float scale = textScale;
    vec2 realCoord = vec2(textureCoordinate.x, textureCoordinate.y);
    
    
    realCoord = layerSucaiAlign(textureCoordinate, baseTexureSize, textSize, fullBlendAnchor, scale);
    
    realCoord = rotate(realCoord*textSize, textSize*vec2(0.5, 0.5), 3.1415/4.0)/textSize;
    
    float realY = 1.0 - realCoord.y;
    vec4 fgColor = texture2D(bgImgTexture, vec2(realCoord.x, realY));
    
    fgColor.a = fgColor.a * alpha;
     
    vec3 color = blendFunc(vec3(resultColor.rgb), vec3(clamp(fgColor.a > 0.0 ? fgColor.rgb * (1.0 / fgColor.a) : vec3(0.0), 0.0, 1.0)), 1.0, 0);
    resultColor.rgb = baseColor.rgb * (1.0 - fgColor.a) + vec3(color.rgb) * fgColor.a;
    resultColor.a = baseColor.a;
    gl_FragColor = resultColor;
}"""
    }    
}
