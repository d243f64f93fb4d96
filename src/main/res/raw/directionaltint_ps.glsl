precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_tint;
varying vec2 v_texcoord;
varying float v_diffuse;

void main()
{
	vec4 c = texture2D(u_texture, v_texcoord);
	gl_FragColor = vec4(c.rgb * mix(u_tint.rgb, vec3(1.0), v_diffuse), c.a * u_tint.a);
}
