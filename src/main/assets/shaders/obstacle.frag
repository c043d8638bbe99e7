precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_color;
varying vec2 v_TexCoords;
varying float v_Distance;

void main()
{
	vec4 texel = texture2D(u_texture, v_TexCoords);
	// Fades out toward the 20 km draw limit
	float fade = 1.0 - smoothstep(15000.0, 20000.0, v_Distance);
	gl_FragColor = vec4(texel.rgb * u_color.rgb, texel.a * u_color.a * fade);
}
