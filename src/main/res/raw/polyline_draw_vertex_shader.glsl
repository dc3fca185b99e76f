#version 100
// Polyline: points in zoom-18 tile units (y mirrored). In 2D the line lies on the ground; in 3D it
// keeps its height and is drawn a little towards the camera so the terrain does not hide it.
uniform mat4 u_MVPMatrix;
uniform float u_cameraDistance;
uniform vec3 u_cameraPosition;
uniform vec2 u_mapCenterXY;
uniform float u_d3;

attribute vec3 a_Position;

void main()
{
	vec3 position = vec3(a_Position.xy, a_Position.z * u_d3);
	vec3 fromCenter = position - vec3(u_mapCenterXY.x, -u_mapCenterXY.y, 0.0);
	vec3 toCamera = u_cameraPosition - fromCenter;
	position += u_d3 * 0.002 * u_cameraDistance * toCamera / max(length(toCamera), 0.001);
	gl_Position = u_MVPMatrix * vec4(position, 1.0);
}
