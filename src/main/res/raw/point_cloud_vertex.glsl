#version 300 es
// Attributes 0/1: scan points and marks (position, colour); 2: path positions.
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aColor;
layout(location = 2) in vec3 aPathPosition;

uniform mat4 uMVPMatrix;
uniform float worldScale;
uniform int cameraMode;
uniform int pointType;          // 0 scan, 1 mark, 2 path
uniform vec3 pathColor;         // colour of the path and the marks
uniform vec2 depthDisplayRange; // 0..0 shows every height

out vec4 vColor;

void main() {
    vec3 position = pointType == 2 ? aPathPosition : aPosition;
    vColor = pointType == 0 ? vec4(aColor, 1.0) : vec4(pathColor, 1.0);
    bool ranged = depthDisplayRange.x != 0.0 || depthDisplayRange.y != 0.0;
    if (ranged && pointType == 0 && (position.z < depthDisplayRange.x || position.z > depthDisplayRange.y)) {
        vColor.a = 0.0;
    }
    gl_Position = uMVPMatrix * vec4(position / worldScale, 1.0);
    gl_PointSize = pointType == 1 ? 12.0 : 2.0;
}
