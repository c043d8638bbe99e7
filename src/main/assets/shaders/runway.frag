precision mediump float;
uniform sampler2D u_texAsp;
uniform sampler2D u_texDisplacedThresh;
uniform sampler2D u_texBaseNumbers;
uniform sampler2D u_texRecipNumbers;
uniform vec2 u_textureRepeat;
uniform float u_halfWidth;
uniform float u_rwyLength;
uniform float u_beDispLength;
uniform float u_reDispLength;
uniform int u_hasNumbers;
varying vec2 v_TexCoords;
varying float v_DisplacedThreshold;
varying float v_DistFromEnd;
varying float v_DistFromCenter;
varying float v_Distance;

void main()
{
	vec4 colour = texture2D(u_texAsp, v_TexCoords * u_textureRepeat);

	// Displaced thresholds at both ends
	float across = v_DistFromCenter / u_halfWidth * 0.5 + 0.5;
	if (v_DisplacedThreshold > 0.5 || v_DistFromEnd < u_beDispLength || v_DistFromEnd > u_rwyLength - u_reDispLength)
	{
		vec4 mark = texture2D(u_texDisplacedThresh, vec2(across, v_DistFromEnd / (2.0 * u_halfWidth)));
		colour = mix(colour, vec4(mark.rgb, 1.0), mark.a);
	}

	// Runway numbers, one runway width long, past each threshold
	if (u_hasNumbers == 1)
	{
		float baseAlong = (v_DistFromEnd - u_beDispLength) / (2.0 * u_halfWidth);
		float recipAlong = (u_rwyLength - u_reDispLength - v_DistFromEnd) / (2.0 * u_halfWidth);
		if (baseAlong > 0.1 && baseAlong < 1.1)
		{
			vec4 number = texture2D(u_texBaseNumbers, vec2(across, 1.1 - baseAlong));
			colour = mix(colour, vec4(number.rgb, 1.0), number.a);
		}
		if (recipAlong > 0.1 && recipAlong < 1.1)
		{
			vec4 number = texture2D(u_texRecipNumbers, vec2(1.0 - across, 1.1 - recipAlong));
			colour = mix(colour, vec4(number.rgb, 1.0), number.a);
		}
	}

	// Fades out toward the 40 km draw limit
	colour.a *= 1.0 - smoothstep(30000.0, 40000.0, v_Distance);
	gl_FragColor = colour;
}
