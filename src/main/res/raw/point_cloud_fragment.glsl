#version 300 es
precision mediump float;

in vec4 vColor;
out vec4 fragColor;

void main() {
    // Points outside depthDisplayRange arrive with alpha 0.
    if (vColor.a == 0.0) {
        discard;
    }
    fragColor = vColor;
}
