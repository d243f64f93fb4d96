precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_tint;
varying vec2 v_texcoord;

void main()
{
	vec4 c = texture2D(u_texture, v_texcoord) * u_tint;
	// premultiplied alpha, to match the blend function of the callers
	gl_FragColor = vec4(c.rgb * c.a, c.a);
}
