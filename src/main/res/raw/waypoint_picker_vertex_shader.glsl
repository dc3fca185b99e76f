#version 100
// Pick pass of the icons: the same quads, coloured by their id in three base-15 digits (red the
// highest) so that the renderer can read the id back from the pixel under the finger.
uniform mat4 u_MVPMatrix;
uniform float u_textureWidth;
uniform float u_textureHeight;
uniform float u_cameraDistance;
uniform vec3 u_cameraPosition;
uniform vec2 u_mapCenterXY;
uniform float u_yOffset;
uniform float u_d3;

attribute vec3 a_Position;
attribute vec2 a_RelativePos;
attribute float a_ID;

varying vec4 v_Color;

void main()
{
	// In 2D the icon lies on the ground plane; in 3D it keeps its height and grows as the
	// camera comes closer than its usual distance.
	vec3 position = vec3(a_Position.xy, a_Position.z * u_d3);
	vec3 fromCenter = position - vec3(u_mapCenterXY.x, -u_mapCenterXY.y, 0.0);
	float nearness = clamp(u_cameraDistance / max(length(u_cameraPosition - fromCenter), 0.001), 0.5, 2.0);
	float scale = mix(1.0, nearness, u_d3);
	gl_Position = u_MVPMatrix * vec4(position, 1.0);
	// The corner offset is in screen units, so an icon keeps its size at any zoom; u_yOffset
	// lifts it so that its lower edge stands on the point.
	gl_Position.xy += vec2(a_RelativePos.x * u_textureWidth, (a_RelativePos.y + u_yOffset) * u_textureHeight)
			* scale * gl_Position.w;
	float id = floor(a_ID + 0.5);
	v_Color = vec4(floor(id / 225.0), floor(mod(id, 225.0) / 15.0), mod(id, 15.0), 15.0) / 15.0;
}
