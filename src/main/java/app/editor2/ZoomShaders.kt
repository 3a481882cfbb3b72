/*
 * Holds two GLSL fragment shaders that zoom the input texture about its centre over at most the
 * first three seconds, returned as source strings by the getters. Both read the time and duration
 * uniforms, clamp duration to 3 and progress to 1, pass progress through toBezier, and sample at
 * 0.5 + (uv - 0.5) / factor, using 0.001 when the factor is 0. Samples outside 0..1 take the
 * colour at texture corner (0, 0).
 */
package app.editor2

class ZoomShaders {
    companion object {
        /**
         * The factor falls from 1.5 at progress 0 to 1.0 at progress 1, so the picture starts
         * enlarged and settles to normal size. With duration 5 clamped to 3 and time 1.5, progress
         * is 0.5 and the factor is 1.25; at factor 1.5 the corner uv (1, 1) samples (0.833,
         * 0.833). With controls (0, 0, 1, 1) both Bezier coordinates equal 3t² - 2t³, so bisecting
         * to a 0.001 interval makes toBezier return about progress itself and the zoom changes
         * linearly. A newline and indentation are appended after trimIndent.
         */
        private val zoomOutShader = """
            #define PI 3.141592653
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform highp float inputHeight;
            uniform highp float inputWidth;
            uniform highp float time;
            uniform highp float duration;
            
            vec2 getBezierValue1(float controls[4], float t) {
                float xc1 = controls[0];
                float yc1 = controls[1];
                float xc2 = controls[2];
                float yc2 = controls[3];
                float a = 3.0*xc1*(1.0-t)*(1.0-t)*t+3.0*xc2*(1.0-t)*t*t+t*t*t;
                float b = 3.0*yc1*(1.0-t)*(1.0-t)*t+3.0*yc2*(1.0-t)*t*t+t*t*t;
                return vec2(a, b);
            }
            
            float getBezierTfromX1(float controls[4], float x) {
                float ts = 0.0;
                float te = 1.0;
                while (te-ts >= 0.001) {
                    float tm = (ts+te)/2.0;
                    vec2 value = getBezierValue1(controls, tm);
                    if(value.x>x) {
                        te = tm;
                    } else {
                        ts = tm;
                    }
                }
                return (te+ts)/2.0;
            }
            
            float toBezier(float t, float P0, float P1, float P2, float P3) {
                float controls[4];
                controls[0] = P0;
                controls[1] = P1;
                controls[2] = P2;
                controls[3] = P3;
                float tvalue = getBezierTfromX1(controls, t);
                vec2 value = getBezierValue1(controls, tvalue);
                return value.y;
            }
            
            bool isOutbound(vec2 r) {
                if (r.x < 0.0 || r.x > 1.0 || r.y < 0.0 || r.y > 1.0) {
                    return true;
                }
                return false;
            }
            
            /**
             1 是最原始效果，大于1是放大，小于1是缩小
             */vec2 zoom(vec2 uv, float amount) {
                float factor = amount;
                if (factor == 0.0) {
                    factor = 0.001;
                }
                return 0.5 + ((uv - 0.5) / factor);
            }
            
            void main() {
                vec2 uv = textureCoordinate;
                float duration = min(duration, 3.);
                float progress = time/duration;
                progress = min(progress, 1.0);
            
                uv = zoom(uv, 1.5 - 0.5 * toBezier(progress, 0.0, 0.0, 1.0, 1.0));
                if (isOutbound(uv)) {
                    vec4 resultColor = texture2D(inputImageTexture, vec2(0.0, 0.0));
                    gl_FragColor = resultColor;
                    return;
                }
            
                vec4 resultColor = texture2D(inputImageTexture, uv);
                gl_FragColor = resultColor;
            }
            """.trimIndent() + "\n        "
        /**
         * Uses the same helpers as zoomOutShader, but the factor rises from 1.0 to 1.5, so the
         * picture starts at normal size and ends enlarged, with the range 0.167..0.833 filling the
         * frame at progress 1. Because the factor stays between 1.0 and 1.5, any uv in 0..1 maps
         * inside 0..1, so such inputs never reach the corner-colour fallback. Unlike
         * zoomOutShader, nothing is appended after trimIndent.
         */
        private val zoomInShader = """
            #define PI 3.141592653
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform highp float inputHeight;
            uniform highp float inputWidth;
            uniform highp float time;
            uniform highp float duration;
            
            vec2 getBezierValue1(float controls[4], float t) {
                float xc1 = controls[0];
                float yc1 = controls[1];
                float xc2 = controls[2];
                float yc2 = controls[3];
                float a = 3.0*xc1*(1.0-t)*(1.0-t)*t+3.0*xc2*(1.0-t)*t*t+t*t*t;
                float b = 3.0*yc1*(1.0-t)*(1.0-t)*t+3.0*yc2*(1.0-t)*t*t+t*t*t;
                return vec2(a, b);
            }
            
            float getBezierTfromX1(float controls[4], float x) {
                float ts = 0.0;
                float te = 1.0;
                while (te-ts >= 0.001) {
                    float tm = (ts+te)/2.0;
                    vec2 value = getBezierValue1(controls, tm);
                    if(value.x>x) {
                        te = tm;
                    } else {
                        ts = tm;
                    }
                }
                return (te+ts)/2.0;
            }
            
            float toBezier(float t, float P0, float P1, float P2, float P3) {
                float controls[4];
                controls[0] = P0;
                controls[1] = P1;
                controls[2] = P2;
                controls[3] = P3;
                float tvalue = getBezierTfromX1(controls, t);
                vec2 value = getBezierValue1(controls, tvalue);
                return value.y;
            }
            
            bool isOutbound(vec2 r) {
                if (r.x < 0.0 || r.x > 1.0 || r.y < 0.0 || r.y > 1.0) {
                    return true;
                }
                return false;
            }
            
            /**
             1 是最原始效果，大于1是放大，小于1是缩小
             */vec2 zoom(vec2 uv, float amount) {
                float factor = amount;
                if (factor == 0.0) {
                    factor = 0.001;
                }
                return 0.5 + ((uv - 0.5) / factor);
            }
            
            void main() {
                vec2 uv = textureCoordinate;
            
                float duration = min(duration, 3.);
                float progress = time/duration;
                progress = min(progress, 1.0);
            
                uv = zoom(uv, 1.0 + 0.5 * toBezier(progress, 0.0, 0.0, 1.0, 1.0));
                if (isOutbound(uv)) {
                    vec4 resultColor = texture2D(inputImageTexture, vec2(0.0, 0.0));
                    gl_FragColor = resultColor;
                    return;
                }
            
                vec4 resultColor = texture2D(inputImageTexture, uv);
                gl_FragColor = resultColor;
            }
        """.trimIndent()

        /**
         * Returns the stored zoom-out source unchanged on every call.
         */
        fun getZoomOutShader(): String {
            return zoomOutShader
        }

        /**
         * Returns the stored zoom-in source unchanged on every call.
         */
        fun getZoomInShader(): String {
            return zoomInShader
        }
    }
}
