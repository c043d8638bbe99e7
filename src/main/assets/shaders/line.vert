// Screen-space wide line: each point is pushed sideways by "direction" (+1/-1) times half the
// thickness, across the line from "previous" to "next".
uniform mat4 projViewModel;
uniform float aspect;
uniform float thickness;
uniform int miter;
attribute vec3 position;
attribute float direction;
attribute vec3 next;
attribute vec3 previous;
attribute float distanceAlongPath;
varying float v_Distance;

void main()
{
	vec2 aspectVec = vec2(aspect, 1.0);
	vec4 current = projViewModel * vec4(position, 1.0);
	vec4 nextProj = projViewModel * vec4(next, 1.0);
	vec4 previousProj = projViewModel * vec4(previous, 1.0);
	vec2 nextScreen = nextProj.xy / nextProj.w * aspectVec;
	vec2 previousScreen = previousProj.xy / previousProj.w * aspectVec;

	vec2 along = nextScreen - previousScreen;
	vec2 normal = length(along) > 0.0 ? normalize(vec2(-along.y, along.x)) : vec2(1.0, 0.0);
	normal.x /= aspect;

	// thickness is in thousandths of the screen height
	current.xy += normal * direction * thickness * 0.001 * current.w * (miter == 1 ? 1.0 : 0.5);
	v_Distance = distanceAlongPath;
	gl_Position = current;
}
