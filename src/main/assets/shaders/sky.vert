// Sky sphere: the mesh's own Y (up before the renderer turns it) picks the colour.
uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;
attribute vec4 a_Position;
varying float v_Up;

void main()
{
	v_Up = normalize(a_Position.xyz).y;
	gl_Position = u_MVPMatrix * a_Position;
}
