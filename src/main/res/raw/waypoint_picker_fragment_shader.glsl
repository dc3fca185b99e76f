#version 100
// Pick pass of the icons: the id colour as it is.
precision mediump float;

varying vec4 v_Color;

void main()
{
	gl_FragColor = v_Color;
}
