// Obstacle billboards
uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;
attribute vec4 aPosition;
attribute vec2 aTexCoords;
varying vec2 v_TexCoords;
varying float v_Distance;

void main()
{
	v_TexCoords = aTexCoords;
	v_Distance = length((u_MVMatrix * aPosition).xyz);
	gl_Position = u_MVPMatrix * aPosition;
}
