#version 100
// Map tile: the shared plane gives x, y and the texture coordinates; the tile gives height and
// normal. In 2D (u_D3SwitcherVertex 0) the height is flattened.
uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;
uniform float u_D3SwitcherVertex;

attribute vec2 a_PositionXY;
attribute float a_PositionZ;
attribute vec3 a_Normal;
attribute vec2 a_TexCoordinate;

varying vec3 v_Position;
varying vec3 v_Normal;
varying vec2 v_TexCoordinate;

void main()
{
	vec4 position = vec4(a_PositionXY, a_PositionZ * u_D3SwitcherVertex, 1.0);
	v_Position = vec3(u_MVMatrix * position);
	v_Normal = normalize(vec3(u_MVMatrix * vec4(a_Normal, 0.0)));
	v_TexCoordinate = a_TexCoordinate;
	gl_Position = u_MVPMatrix * position;
}
