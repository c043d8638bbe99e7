uniform mat4 u_MVPMatrix;
uniform mat4 u_MVMatrix;
attribute vec4 position;
attribute vec2 texCoords;
attribute float displacedThreshold;
attribute float distFromEnd;
attribute float distFromCenter;
varying vec2 v_TexCoords;
varying float v_DisplacedThreshold;
varying float v_DistFromEnd;
varying float v_DistFromCenter;
varying float v_Distance;

void main()
{
	v_TexCoords = texCoords;
	v_DisplacedThreshold = displacedThreshold;
	v_DistFromEnd = distFromEnd;
	v_DistFromCenter = distFromCenter;
	v_Distance = length((u_MVMatrix * position).xyz);
	gl_Position = u_MVPMatrix * position;
}
