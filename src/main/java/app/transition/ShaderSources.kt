/*
 * Holds GLSL ES fragment shader sources, kept as Kotlin raw strings, for timed text and image
 * transitions and for gesture overlays. Each one reads the interpolated textureCoordinate, samples
 * inputImageTexture and writes gl_FragColor. Most derive a progress value from time divided by
 * duration and use it to reveal, move, blur or recolor the sample, so progress runs from 0 at time
 * 0 to 1 when time equals duration, and duration must not be zero. The wave shader is driven by
 * loopProgress and altitude instead. The gesture shaders draw a second texture, gestureTexture,
 * over the input at the point given by gestureX and gestureY. No state is shared between the
 * shaders: whoever compiles one must set its uniforms under exactly these names.
 */
package app.transition

/**
 * ShaderSources has no instance members; every source lives in the companion object, so callers
 * read them as ShaderSources.name without creating an instance.
 */
class ShaderSources {
    companion object {
        /**
         * Dissolves the image using the red channel of the shader texture as a per-pixel
         * threshold. The multiplier is smoothstep, evaluated at progress, between noise minus 0.1
         * and noise plus 0.1, each clamped to 0..1. For a pixel with noise 0.5 the factor is 0 up
         * to progress 0.4, 0.5 at progress 0.5 and 1 from 0.6 on, so low-noise areas appear first.
         * All four channels are scaled, alpha included.
         */
        var noiseFadeSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
            
            float quadraticEaseOut(float p) {
                return -(p * (p - 2.0));
            }
            
            void main() {
                vec2 uv0 = textureCoordinate;
                float progress = time/duration;
            
                float _lowwer = -0.1;
                float _upper = 0.1;
            
                vec4 noiseColor = texture2D(shader, uv0);
                vec4 mainColor = texture2D(inputImageTexture, uv0);
                vec4 fragColor = mainColor * smoothstep(clamp(noiseColor.r+_lowwer,0.0,1.0),clamp(noiseColor.r+_upper,0.0,1.0), progress);
            
                gl_FragColor = fragColor;
            }
        """
            /**
             * The setter is private, so any code can read the sources but only code inside
             * ShaderSources can reassign them. The raw strings keep their leading newline and
             * indentation, which GLSL treats as whitespace.
             */
            private set

        /**
         * Reveals the image from left to right with a hard edge. Alpha becomes 0 where uv0.x is
         * greater than progress and is left as it is elsewhere. RGB is never touched. At progress
         * 0.3, columns with x up to 0.3 keep their alpha and the rest become transparent.
         */
        var alphaWipeSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
           
            void main() {
                vec2 uv0 = textureCoordinate;
                float progress = time/duration;
            
                vec4 mainColor = texture2D(inputImageTexture, uv0);
                mainColor.a *= uv0.x > progress ? 0.0 : 1.0; 
                gl_FragColor = mainColor;
            }
        """
            private set

        /**
         * Maps x to the range -1..1, so abs(uv.x) is the distance from the vertical center line.
         * Visibility is 1 - smoothstep(-0.4, 0, abs(uv.x) - 1.4*progress). The soft band is 0.4
         * wide, and the factor 1.4 makes the outer edge reach full visibility exactly at progress
         * 1: there r = 1 - 1.4 = -0.4, so a = 1. At progress 0 the center has r = 0, so a = 0 and
         * nothing shows. At progress 0.5, pixels with abs(uv.x) up to 0.3 are fully visible and
         * the fade reaches 0 at 0.7.
         */
        var eraseSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
           
            void main() {
                vec2 uv0 = textureCoordinate;
                float progress = time/duration;
            
                float width = inputWidth;
                float height = inputHeight;
            
                vec4 color = texture2D(inputImageTexture, uv0);
                vec2 uv = uv0 * 2.0 - vec2(1.0);
            
                vec2 eraseUV = vec2(progress*1.4, 0.0);
                float r = abs(uv.x) - eraseUV.x;
                float a = 1.0 - smoothstep(-0.4, 0.0, r);
                color *= a;
                gl_FragColor = color;
            }
        """
            private set

        /**
         * Here progress counts down from 1 to 0, and alpha is kept only where uv0.y is at least
         * that value. When a quarter of the duration has passed, the threshold is 0.75, so only
         * rows from y 0.75 to 1 show. At the end the threshold is 0 and every row shows.
         */
        var verticalWipeSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
           
            void main() {
                vec2 uv0 = textureCoordinate;
                float progress = 1.0 - time/duration;
            
                vec4 mainColor = texture2D(inputImageTexture, uv0);
                mainColor.a *= uv0.y < progress ? 0.0 : 1.0; 
                gl_FragColor = mainColor;
            }
        """
            private set

        /**
         * Adds 1 - time/duration to the y of the lookup, so the image starts displaced by a full
         * texture height and lands in place at the end. Halfway through, a fragment at y 0.2
         * samples y 0.7. Lookups past 1.0 depend on the wrap mode set on inputImageTexture.
         */
        var slideUpSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
           
            void main() {
                vec2 uv0 = textureCoordinate;
                float progress = 1.0 - time/duration;
            
                vec4 mainColor = texture2D(inputImageTexture, uv0 + vec2(0.0, progress));
                gl_FragColor = mainColor;
            }
        """
            private set

        /**
         * Paints every fragment left of progress in karaokeColor and keeps the original color to
         * its right. Alpha always comes from mainColor, so transparent areas of the image stay
         * transparent. The three-argument blendNormal returns blend*opacity + blend*(1-opacity),
         * which equals blend, so the output RGB is maskColor. At progress 0.4, a fragment at x 0.3
         * gets karaokeColor with its own alpha.
         */
        var karaokeSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
            uniform vec3 karaokeColor;
            
            vec3 blendNormal(vec3 base, vec3 blend) {
                return blend;
            }

            vec3 blendNormal(vec3 base, vec3 blend, float opacity) {
                return (blendNormal(base, blend) * opacity + blend * (1.0 - opacity));
            }
           
            void main() {
                vec2 uv0 = textureCoordinate;
                float progress = time/duration;
            
                vec4 mainColor = texture2D(inputImageTexture, uv0);
                vec4 maskColor = uv0.x > progress ? mainColor : vec4(karaokeColor, 1.0);
                gl_FragColor = vec4(blendNormal(mainColor.rgb, maskColor.rgb, mainColor.a), mainColor.a);
            }
        """
            private set

        /**
         * Shifts the y of the lookup by altitude*sin(1.5*pi*x - 2*pi*loopProgress). Across x from
         * 0 to 1 the phase covers 1.5*pi, three quarters of a cycle. Advancing loopProgress by 1
         * moves the phase by exactly 2*pi, so loopProgress 0 and 1 give identical frames and the
         * loop repeats without a jump. With altitude 0.05 and loopProgress 0, a fragment at x 1/3
         * has sin(0.5*pi) = 1 and samples 0.05 further along y.
         */
        var waveSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
            uniform highp float loopProgress;
            uniform highp float altitude;
            
            vec3 blendNormal(vec3 base, vec3 blend) {
                return blend;
            }

            vec3 blendNormal(vec3 base, vec3 blend, float opacity) {
                return (blendNormal(base, blend) * opacity + blend * (1.0 - opacity));
            }
           
            void main() {
                vec2 uv0 = textureCoordinate;
            
                float f = 1.5;  //频率
                float pi = 3.14159265359;
                vec2 uv;
                uv = vec2(uv0.x, uv0.y + altitude * sin(f * pi * uv0.x - 2.0 * pi * loopProgress));
                gl_FragColor = texture2D(inputImageTexture, uv);
            }
        """
            private set

        /**
         * main passes 1 - progress, so blurStep falls from 0.25 at the start to 0 at the end, and
         * the image sharpens into the plain input. The aspect ratio is multiplied in and then
         * divided out, so uv equals uv0. random reads only scale.xy, which is constant, so offset
         * is the same value for every fragment. There are 26 samples (t runs from 0 to 25) along
         * the line toward the center (0.5, 0.5). Each sample is weighted by 4*(p - p*p), which
         * peaks at p 0.5, and the sum is divided by the total weight. Each sample position is
         * folded back into 0..1 with 1 - abs(abs(x) - 1): for example, 1.1 becomes 0.9 and -0.1
         * becomes 0.1. At uv (0,0) with blurStep 0.25, the farthest sample lies near (0.125,
         * 0.125).
         */
        var zoomBlurSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
            
            float random(vec3 scale, float seed) {
                /* use the fragment position for randomness */
                return fract(sin(dot(scale.xy ,vec2(12.9898,78.233))) * 43758.5453);
            }
            
            vec4 zoomBlur(sampler2D inputTexture, float progress, vec2 uv0) {
                float ratio = inputWidth / inputHeight;
                vec2 uv = (vec4((uv0.x * 2.0 - 1.0) * ratio, uv0.y * 2.0 - 1.0, 0.0, 1.0)).xy;
            
                uv.x = (uv.x / ratio + 1.0) / 2.0;
                uv.y = (uv.y + 1.0) / 2.0;
            
                // vec2 uvT = vec2(1.0 - abs(abs(uv.x) - 1.0), 1.0 - abs(abs(uv.y) - 1.0));
            
                vec4 color = vec4(0.0);
                float total = 0.0;
                vec2 toCenter = vec2(0.5, 0.5) - uv;
            
                int num = 25;
                /* randomize the lookup values to hide the fixed number of samples */
                float offset = random(vec3(12.9898, 78.233, 151.7182), 0.0);
                float blurStep = 0.25 * progress;
            
                for (int t = 0; t <= num; t++) {
                    float percent = (float(t) + offset) / float(num);
                    float weight = 4.0 * (percent - percent * percent);
            
                    vec2 curUV = uv + toCenter * percent * blurStep;
                    vec2 uvT = vec2(1.0 - abs(abs(curUV.x) - 1.0), 1.0 - abs(abs(curUV.y) - 1.0));
                    color += texture2D(inputTexture, uvT) * weight;
                    total += weight;
                }
                // gl_FragColor = vec4(color / total, 1.0);
                vec4 resultColor = color / total * step(uv.x, 2.0) * step(uv.y, 2.0) * step(-1.0, uv.x) * step(-1.0, uv.y);
                return resultColor;
            }
           
            void main() {
                vec2 uv0 = textureCoordinate;
                float progress = time/duration;
                gl_FragColor = zoomBlur(inputImageTexture, 1.0-progress, uv0);
            }
        """
            private set

        /**
         * Shows a central strip from 0.5 - progress/2 to 0.5 + progress/2. Each fragment outside
         * the strip copies the strip's edge column in its own row, which smears the edge outward.
         * At progress 0.5 the strip spans 0.25 to 0.75, and a fragment at x 0.1 takes the color at
         * x 0.25. At the start the strip has zero width, so each side repeats column 0.5. At
         * progress 1 the whole image shows.
         */
        var splitSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
            
            void main() {
                vec2 uv0 = textureCoordinate;
                float progress = time/duration;
                vec4 curColor = texture2D(inputImageTexture, uv0);
                float cur_progress = progress*0.5;
                vec4 resultColor = curColor;
                if(uv0.x<0.5-cur_progress)
                {
                    vec4 edgeColor = texture2D(inputImageTexture, vec2(0.5-cur_progress,uv0.y));
                    resultColor = edgeColor;
                } else if(uv0.x>0.5+cur_progress) {
                    vec4 edgeColor = texture2D(inputImageTexture, vec2(0.5+cur_progress,uv0.y));
                    resultColor = edgeColor;
                }
                gl_FragColor = resultColor;
            }
        """
            private set

        /**
         * Does not depend on time. Multiplies color, alpha included, by a linear ramp within 0.2
         * of the top and bottom of the y range. At y 0.1 and at y 0.9 the factor is 0.5, at y 0 it
         * is 0, and between 0.2 and 0.8 the color is unchanged.
         */
        var edgeFadeSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D shader;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform highp float time;
            uniform highp float duration;
            
            void main() {
                vec2 uv0 = textureCoordinate;
                float progress = time/duration;
                
                float width = textWidth;
                float height = textHeight;
            
                vec4 color =  texture2D(inputImageTexture, uv0);
                if (uv0.y < 0.2) {
                    color = color * uv0.y/0.2;
                } else if (uv0.y > 0.8) {
                    color = color * abs(uv0.y-1.0)/0.2;
                }
                
                gl_FragColor = color;
            }            
        """
            private set

        /**
         * Scales the fixed 600x980 gesture frame so its height equals inputHeight (scale =
         * inputHeight/980). Its center is placed at gestureX, gestureY plus half the scaled size,
         * minus the fixed 46 and 70 offsets times scale, and y is flipped into texture space.
         * layerSucaiAlign maps the fragment's pixel position to (pixel - anchor)/(scaled size) +
         * 0.5, so the anchor lands at 0.5. A rotation of 0 leaves coordinates unchanged. Fragments
         * that fall outside 0..1 keep the base color. Inside the frame, the gesture RGB is divided
         * by its alpha and clamped, then mixed over the base by that alpha, and the output alpha
         * is the larger of the two. For example, white under (0.5, 0, 0, 0.5) gives (1, 0.5, 0.5).
         */
        var gestureBlendSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform highp sampler2D gestureTexture;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform float gestureX;
            uniform float gestureY;
            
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
            
            void main() {
                vec2 uv0 = textureCoordinate;
            
                vec4 baseColor = texture2D(inputImageTexture, textureCoordinate);
                vec4 resultColor = baseColor;
                float width = inputWidth;
                float height = inputHeight;
                
                // 外居中对齐
                vec2 gestureSize = vec2(600.0, 980.0);
                float scale = height/gestureSize.y;
                vec2 baseTexureSize = vec2(inputWidth, inputHeight);
                float centerX = (gestureSize.x * scale/2.) / width + gestureX - 46.0 * scale/width;
                float centerY = (gestureSize.y * scale/2.) / height + gestureY - 70.0 * scale/height;
                vec2 fullBlendAnchor = baseTexureSize * vec2(centerX, 1.0 - centerY);
                vec2 realCoord = vec2(textureCoordinate.x, textureCoordinate.y);
                
                float rotationCenterOffsetX = 0.0;
                float rotationCenterOffsetY = 0.0;
                float rotation = 0.0;
                
                realCoord = layerSucaiAlign(textureCoordinate, baseTexureSize, gestureSize, fullBlendAnchor, scale);
                realCoord = rotate(realCoord*gestureSize, gestureSize*vec2(0.5 + rotationCenterOffsetX, 0.5 + rotationCenterOffsetY), rotation)/gestureSize;
                float realY = 1.0 - realCoord.y;
                if (realCoord.x < 0. || realCoord.x > 1. || realCoord.y < 0. || realCoord.y > 1.) {
                    gl_FragColor = baseColor;
                    return;
                }
                
                vec4 fgColor = texture2D(gestureTexture, vec2(realCoord.x, realY));
                vec3 color = blendFunc(vec3(resultColor.rgb), vec3(clamp(fgColor.a > 0.0 ? fgColor.rgb * (1.0 / fgColor.a) : vec3(0.0), 0.0, 1.0)), 1.0, 0);
                resultColor.rgb = baseColor.rgb * (1.0 - fgColor.a) + vec3(color.rgb) * fgColor.a;
                resultColor.a = max(baseColor.a, fgColor.a);
                gl_FragColor = resultColor;
            }            
        """
            private set

        /**
         * Draws the gesture in a rectangle in input UV space. The left edge is gestureX. The width
         * is gestureWidth scaled by textHeight/gestureHeight, divided by inputWidth, which keeps
         * the gesture's aspect ratio at text height. The top edge is 1 - gestureY, and the height
         * is lineHeight*textHeight/inputHeight. With gestureWidth 200, gestureHeight 100,
         * textHeight 50 and inputWidth 1000, the rectangle is 0.1 wide. Inside it, the fragment
         * maps linearly to gesture UV and the output is mix(bg, gesture, 1 - gestureAlpha): 0
         * gives pure gesture color, 0.25 gives 75% gesture, and 1 gives the background.
         * gestureHeight and the rectangle size must be non-zero for these divisions.
         */
        var gestureLineSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform highp sampler2D gestureTexture;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform float gestureX;
            uniform float gestureY;
            uniform float gestureWidth;
            uniform float gestureHeight;
            uniform float lineHeight;
            uniform float gestureAlpha;
            
            void main() {
                vec2 uv0 = textureCoordinate;
                vec4 bgColor = texture2D(inputImageTexture, uv0);
            
                // 计算gestureTexture的位置和缩放
                float gestureScale = textHeight / gestureHeight;
                float scaledGestureWidth = gestureWidth * gestureScale;
                float gestureLeft = gestureX;
                float gestureRight = gestureX + (scaledGestureWidth / inputWidth);
            
                // 计算垂直方向上的偏移和gestureTexture绘制区域
                float gestureTop = 1. - gestureY;
                float gestureBottom = gestureTop + (lineHeight * textHeight / inputHeight);
            
                // 检查当前片段是否在gestureTexture内
                if (uv0.x >= gestureLeft && uv0.x <= gestureRight && uv0.y >= gestureTop && uv0.y <= gestureBottom) {
                    // 计算gestureTexture的UV坐标
                    float gestureU = (uv0.x - gestureLeft) / (gestureRight - gestureLeft);
                    float gestureV = (uv0.y - gestureTop) / (gestureBottom - gestureTop);
                    vec4 gestureColor = texture2D(gestureTexture, vec2(gestureU, gestureV));
            
                    // 将gestureTexture的颜色叠加在背景颜色上
                    gl_FragColor = mix(bgColor, gestureColor, 1. - gestureAlpha); // 使用alpha混合
                } else {
                    gl_FragColor = bgColor;
                }
            }            
        """
            private set

        /**
         * Uses the same rectangle as the line shader, except that the right edge is gestureX +
         * lineWidth*textWidth/inputWidth, so the span follows the text width. With lineWidth 2,
         * textWidth 100, inputWidth 1000 and gestureX 0.1, the right edge is 0.3, and a fragment
         * at x 0.2 reads U 0.5. A mix weight of 1 returns the second argument, so inside the
         * rectangle the output is exactly the sampled gesture color, its alpha included. Outside
         * the rectangle the background passes through unchanged.
         */
        var gestureTextSource: String = """
            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform highp sampler2D gestureTexture;
            uniform float inputHeight;
            uniform float inputWidth;
            uniform float textHeight;
            uniform float textWidth;
            uniform float gestureX;
            uniform float gestureY;
            uniform float gestureWidth;
            uniform float gestureHeight;
            uniform float lineHeight;
            uniform float lineWidth;
            uniform float textAlpha;
            
            void main() {
                vec2 uv0 = textureCoordinate;
                vec4 bgColor = texture2D(inputImageTexture, uv0);
                // 计算gestureTexture的位置和缩放
                float gestureScale = textHeight / gestureHeight;
                float scaledGestureWidth = gestureWidth * gestureScale;
                float gestureLeft = gestureX;
                float gestureRight = gestureX + (lineWidth * textWidth / inputWidth);
            
                // 计算垂直方向上的偏移和gestureTexture绘制区域
                float gestureTop = 1. - gestureY;
                float gestureBottom = gestureTop + (lineHeight * textHeight / inputHeight);
            
                // 检查当前片段是否在gestureTexture内
                if (uv0.x >= gestureLeft && uv0.x <= gestureRight && uv0.y >= gestureTop && uv0.y <= gestureBottom) {
                    // 计算gestureTexture的UV坐标
                    float gestureU = (uv0.x - gestureLeft) / (gestureRight - gestureLeft);
                    float gestureV = (uv0.y - gestureTop) / (gestureBottom - gestureTop);
                    vec4 gestureColor = texture2D(gestureTexture, vec2(gestureU, gestureV));
            
                    // 将gestureTexture的颜色叠加在背景颜色上
                    gl_FragColor = mix(vec4(bgColor.r, bgColor.g, bgColor.b, textAlpha), gestureColor, 1.); // 使用alpha混合
                } else {
                    gl_FragColor = bgColor;
                }
            }            
        """
            private set
    }
}
