varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform highp float progress;
void main() {
    lowp vec4 color = progress < 0.5 ? texture2D(inputImageTexture, textureCoordinate) : texture2D(inputImageTexture2, textureCoordinate);
    gl_FragColor = mix(color, vec4(1.0), 1.0 - abs(progress * 2.0 - 1.0));
}
