varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform highp float progress;
void main() {
    highp vec2 p = textureCoordinate + vec2(progress, 0.0);
    gl_FragColor = p.x < 1.0 ? texture2D(inputImageTexture, p) : texture2D(inputImageTexture2, p - vec2(1.0, 0.0));
}
