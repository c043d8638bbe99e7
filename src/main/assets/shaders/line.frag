precision mediump float;
uniform vec4 color;
uniform int dashed;
uniform float dashLength;
uniform float dashSpace;
varying float v_Distance;

void main()
{
	if (dashed == 1 && dashSpace > 0.0 && mod(v_Distance, dashLength + dashSpace) > dashLength)
		discard;
	gl_FragColor = color;
}
