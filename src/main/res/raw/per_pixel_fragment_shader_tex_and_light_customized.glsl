#version 100
// Map tile: in 3D (u_D3SwitcherFragment 0) the texture is shaded by the light; in 2D (1) it is
// drawn as it is.
precision mediump float;

uniform vec3 u_LightPos;
uniform sampler2D u_Texture;
uniform float u_D3SwitcherFragment;

varying vec3 v_Position;
varying vec3 v_Normal;
varying vec2 v_TexCoordinate;

void main()
{
	vec3 lightVector = normalize(u_LightPos - v_Position);
	float diffuse = 0.35 + 0.65 * max(dot(normalize(v_Normal), lightVector), 0.0);
	float lighting = mix(diffuse, 1.0, u_D3SwitcherFragment);
	vec4 color = texture2D(u_Texture, v_TexCoordinate);
	gl_FragColor = vec4(color.rgb * lighting, color.a);
}
