precision mediump float;
varying float v_Up;

void main()
{
	vec3 horizon = vec3(0.75, 0.85, 0.95);
	vec3 zenith = vec3(0.15, 0.35, 0.75);
	vec3 ground = vec3(0.35, 0.28, 0.20);
	vec3 sky = mix(horizon, zenith, clamp(v_Up, 0.0, 1.0));
	gl_FragColor = vec4(v_Up < 0.0 ? ground : sky, 1.0);
}
