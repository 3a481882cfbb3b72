/*
 * Stores GLSL ES fragment shaders for the editor's image filters as raw string constants inside a
 * companion object, so they are reached through the class without an instance and are initialised
 * once. Each shader reads the textureCoordinate varying, so the program it is linked into needs a
 * vertex shader that declares and writes that varying. The caller compiles a returned source,
 * binds inputImageTexture and any other sampler, and sets the declared uniforms before drawing; a
 * uniform left unset reads as zero. Getters expose the flip, vertical-flip and mask sources, while
 * the remaining strings stay private to the companion.
 */
package app.editor2

class FilterShaders {

    companion object {
        public fun getFlipShader(): String {
            return flipShader
        }

        public fun getVerticalFlipShader(): String {
            return verticalFlipShader
        }

        public fun getMaskShader(): String {
            return maskShader
        }

    private  var brightnessShader = """precision highp float;
uniform sampler2D inputImageTexture;
varying highp vec2 textureCoordinate;
uniform float u_brightness;
uniform float u_saturation;
uniform float u_value;
uniform float u_exposure;
uniform float inputWidth;
uniform float inputHeight;
uniform float u_contrast;
uniform float u_sharpen;
uniform float u_balance;

vec4 brightness(vec4 color){
    return vec4((color.rgb + vec3(u_brightness)), color.w);
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    
    gl_FragColor = color;
}
"""

    /**
     * Steps run in this order: a five-tap sharpen at pixel coordinates (textureCoordinate times
     * inputWidth, inputHeight), then the saturation, contrast and brightness matrices (the
     * rightmost multiplies first), a hue rotation, exposure and, unless u_balance is 1,
     * balanceFilter. Neutral values are u_sharpen 1, u_saturation 1, u_contrast 1, u_value 1,
     * u_hue 0 and u_exposure 1. For example, u_sharpen 1.02 gives sharpen 2, so the centre weight
     * is 9 and each neighbour is -2, and u_exposure 2 doubles every channel. u_hue is in turns,
     * with 0.5 being 180 degrees. shiftHue returns alpha 1, so the output is always opaque.
     */
    private  var adjustShader = """            precision highp float;
            uniform sampler2D inputImageTexture;
            uniform float intensity;
            uniform float u_hue;
            uniform float u_saturation;
            uniform float u_value;
            uniform float u_exposure;
            uniform float inputWidth;
            uniform float inputHeight;
            uniform float u_contrast;
            uniform float u_sharpen;
            uniform float u_balance;
            varying highp vec2 textureCoordinate;
            
            vec4 shiftHue(vec3 col, float Shift)
            {
                vec3 P = vec3(0.57735) * dot(vec3(0.57735), col);
                vec3 U = col - P;
                vec3 V = cross(vec3(0.57735), U);    
                col = U * cos(Shift * 6.2832) + V * sin(Shift * 6.2832) + P;
                return vec4(col, 1.0);
            }
            
            mat4 brightnessMatrix( float brightness )
            {
                return mat4( 1, 0, 0, 0,
                             0, 1, 0, 0,
                             0, 0, 1, 0,
                             1. - brightness, 1. - brightness, 1. - brightness, 1 );
            }

            mat4 contrastMatrix( float contrast )
            {
            	float t = ( 1.0 - contrast ) / 2.0;
                
                return mat4( contrast, 0, 0, 0,
                             0, contrast, 0, 0,
                             0, 0, contrast, 0,
                             t, t, t, 1 );

            }

            mat4 saturationMatrix( float saturation )
            {
                vec3 luminance = vec3( 0.3086, 0.6094, 0.0820 );
                
                float oneMinusSat = 1.0 - saturation;
                
                vec3 red = vec3( luminance.x * oneMinusSat );
                red+= vec3( saturation, 0, 0 );
                
                vec3 green = vec3( luminance.y * oneMinusSat );
                green += vec3( 0, saturation, 0 );
                
                vec3 blue = vec3( luminance.z * oneMinusSat );
                blue += vec3( 0, 0, saturation );
                
                return mat4( red,     0,
                             green,   0,
                             blue,    0,
                             0, 0, 0, 1 );
            }
            
            vec4 sharpenMask (sampler2D tex, vec2 fragCoord)
            {
                float sharpen = (u_sharpen - 1.) * 100.;
//                float sharpen = u_sharpen;
                vec2 iResolution = vec2(inputWidth, inputHeight);
                vec4 up = texture2D (tex, (fragCoord + vec2 (0, 1))/iResolution.xy);
                vec4 left = texture2D (tex, (fragCoord + vec2 (-1, 0))/iResolution.xy);
                vec4 center = texture2D (tex, fragCoord/iResolution.xy);
                vec4 right = texture2D (tex, (fragCoord + vec2 (1, 0))/iResolution.xy);
                vec4 down = texture2D (tex, (fragCoord + vec2 (0, -1))/iResolution.xy);
                return (1.0 + 4.0*sharpen)*center -sharpen*(up + left + right + down);
            }
            
            float antidist(float br, float rang){
                return (sin((1.0-abs(rang-br))*(3.14159/4.0)));
            }

            // stolen code!!!! https://www.shadertoy.com/view/XljGzV
            vec3 rgb2hsl( vec3 c ){
              float h = 0.0;
            	float s = 0.0;
            	float l = 0.0;
            	float r = c.r;
            	float g = c.g;
            	float b = c.b;
            	float cMin = min( r, min( g, b ) );
            	float cMax = max( r, max( g, b ) );

            	l = ( cMax + cMin ) / 2.0;
            	if ( cMax > cMin ) {
            		float cDelta = cMax - cMin;
                    //s = l < .05 ? cDelta / ( cMax + cMin ) : cDelta / ( 2.0 - ( cMax + cMin ) ); Original
            		s = l < .0 ? cDelta / ( cMax + cMin ) : cDelta / ( 2.0 - ( cMax + cMin ) );
                    
            		if ( r == cMax ) {
            			h = ( g - b ) / cDelta;
            		} else if ( g == cMax ) {
            			h = 2.0 + ( b - r ) / cDelta;
            		} else {
            			h = 4.0 + ( r - g ) / cDelta;
            		}

            		if ( h < 0.0) {
            			h += 6.0;
            		}
            		h = h / 6.0;
            	}
            	return vec3( h, s, l );
            }
            //also stolen, source is above
            vec3 hsl2rgb(vec3 c )
            {
                vec3 rgb = clamp( abs(mod(c.x*6.0+vec3(0.0,4.0,2.0),6.0)-3.0)-1.0, 0.0, 1.0 );
                return c.z + c.y * (rgb-0.5)*(1.0-abs(2.0*c.z-1.0));
            }


            //heavily butchered version of gimp's color balance, thanks stackoverflow https://stackoverflow.com/questions/50522249/color-balance-with-core-image
            vec3 balanceFilter(vec3 textureColor, float brightness) {

                float lightness = brightness; //hguefe

                const float a = 0.25;
                const float b = 0.333;
                const float scale = 0.7;

                //hack 0, dismiss old way of handling 'color offsets', cram in some green in the midtones (pretty much the only part of this function I didn't butcher
                vec3 midtones = (((lightness - b) /  a + 0.5) * clamp ((lightness + b - 1.0) / -a + 0.5, 0.0, 1.0) * scale) * vec3(-0.1,0.5,-0.1);

                highp vec3 newColor = textureColor.rgb + midtones ;
                
                //hack 1, cram in some red in the shadows
                newColor=newColor+vec3(-0.1*lightness+0.24,0.0,0.0);
                
                highp vec3 newHSL = rgb2hsl(newColor);
                //hack 2, improperly use this functionality and create some inverse lum boy thing
                highp float oldLum = sqrt( 0.299*pow(textureColor.r,2.0) + 0.587*pow(textureColor.g,2.0) + 0.114*pow(textureColor.b, 2.0) );
                
                
                //hack 3, cram in some blum/
                textureColor.rgb = hsl2rgb(vec3(newHSL.xy, oldLum))+vec3(0.0,0.0,lightness);

                return textureColor;
            }
            
            void main()
            {
                vec4 color = texture2D(inputImageTexture, textureCoordinate);
                color = sharpenMask (inputImageTexture, textureCoordinate * vec2(inputWidth, inputHeight));
            	color = brightnessMatrix( u_value ) *
                    		contrastMatrix( u_contrast ) * 
                    		saturationMatrix( u_saturation ) *
                    		color;
                    
                color = shiftHue(color.rgb, u_hue);
                color = vec4(color.rgb * pow(2.0, u_exposure - 1.), color.w);
                if(u_balance != 1.){
                   color = vec4(balanceFilter(color.rgb, u_balance), color.w);
                }
                gl_FragColor = color;
            }
            """


    /**
     * Overlays textTexture on the base image at the same coordinate. A text texel that is exactly
     * opaque white (all four components 1.0, as 8-bit 255 samples give) lets the base show
     * through, while any other texel, including a fully transparent one, replaces the base. So
     * white, not alpha, marks where no text is drawn, and a near-white texel such as red 254 still
     * covers the base.
     */
    private val textBlendShader="""            precision highp float;
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D textTexture;
            uniform float inputWidth;
            uniform float inputHeight;
            uniform float textWidth;
            uniform float textHeight;
            
            void main(){
                vec2 realCoord = vec2(textureCoordinate.x, textureCoordinate.y) ;
                vec4 inColor = texture2D(textTexture, realCoord);
                vec4 baseColor = texture2D(inputImageTexture, textureCoordinate);
                if(inColor.r == 1. && inColor.g == 1. && inColor.b == 1. && inColor.a == 1.){
                    gl_FragColor = baseColor;
                }else{
//                    gl_FragColor = vec4(1., 0., 0., 1.);
                    gl_FragColor = inColor;
                }
            }"""

    /**
     * Outputs textTexture alone, sampled with y mirrored as 1 - y, so coordinate y 0.25 reads
     * 0.75. inputImageTexture is never sampled, so the result holds only the text layer.
     */
    private val textShader="""precision highp float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D textTexture;
uniform float inputWidth;
uniform float inputHeight;
uniform float textWidth;
uniform float textHeight;

void main(){
    vec2 realCoord = vec2(textureCoordinate.x, 1. - textureCoordinate.y) ;
    gl_FragColor = texture2D(textTexture, realCoord);
}
"""


    /**
     * Builds a two-tone mask: a texel whose alpha, green and blue are all above 0.5 becomes fully
     * transparent black, and every other texel is painted with the bg_r, bg_g, bg_b, bg_a colour.
     * Red is not tested, so cyan (0, 1, 1, 1) clears just as white does, while a white texel with
     * alpha 0.4 gets the background.
     */
    private val maskShader="""precision highp float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float inputWidth;
uniform float inputHeight;
uniform float intensity;
uniform float bg_a;
uniform float bg_r;
uniform float bg_g;
uniform float bg_b;

void main(){
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    if(color.a > 0.5 && color.g > 0.5 && color.b >0.5){
        gl_FragColor = vec4(0.);
    }else{
        gl_FragColor = vec4(bg_r, bg_g, bg_b, bg_a);;
    }
}
"""

    /**
     * Mirrors the sample coordinate on each axis whose integer uniform equals exactly 1, e.g.
     * flipX 1 makes x 0.2 read 0.8. Any other value, including 2 or -1, leaves that axis
     * unchanged, and setting both gives a 180-degree rotation.
     */
    private val flipShader="""precision highp float;
uniform sampler2D inputImageTexture;
uniform int flipX;
uniform int flipY;
varying highp vec2 textureCoordinate;

void main()
{
    vec2 uv = textureCoordinate;
    if(flipX == 1){
        uv.x = 1.- uv.x;
    }
    if(flipY == 1){
        uv.y = 1.- uv.y;
    }
    gl_FragColor = texture2D(inputImageTexture, uv);
}"""

    /**
     * Always mirrors y and has no uniform to set, giving the same result as flipShader with flipX
     * 0 and flipY 1.
     */
    private val verticalFlipShader="""precision highp float;
uniform sampler2D inputImageTexture;

varying highp vec2 textureCoordinate;

void main()
{
    vec2 uv = textureCoordinate;
    uv.y = 1.- uv.y;
    gl_FragColor = texture2D(inputImageTexture, uv);
}"""
    }

}
