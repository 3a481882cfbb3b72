varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform highp float progress;
uniform highp float inputWidth;
uniform highp float inputHeight;
void main() {
    highp vec2 d = (textureCoordinate - 0.5) * vec2(inputWidth / inputHeight, 1.0);
    gl_FragColor = length(d) < progress * length(vec2(inputWidth / inputHeight, 1.0)) * 0.5
            ? texture2D(inputImageTexture2, textureCoordinate) : texture2D(inputImageTexture, textureCoordinate);
}
