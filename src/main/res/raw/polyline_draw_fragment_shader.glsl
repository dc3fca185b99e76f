#version 100
// Polyline: its colour, or its id colour in the pick pass.
precision mediump float;

uniform vec4 u_Color;

void main()
{
	gl_FragColor = u_Color;
}
