precision mediump float;
uniform sampler2D u_texture;
uniform sampler2D u_sparkle;
uniform vec4 u_lightDirModel;
uniform vec4 u_tint;
uniform vec4 u_specularColor;
uniform float u_specularPower;
varying vec2 v_texcoord;
varying vec3 v_normal;
varying vec3 v_viewDir;

void main()
{
	vec3 n = normalize(v_normal);
	vec3 l = normalize(u_lightDirModel.xyz);
	float diffuse = max(dot(n, l), 0.0);
	vec3 h = normalize(l + normalize(v_viewDir));
	float specular = pow(max(dot(n, h), 0.0), u_specularPower);
	vec4 base = texture2D(u_texture, v_texcoord);
	vec3 c = base.rgb + u_tint.rgb * (1.0 - diffuse) + u_specularColor.rgb * specular;
#ifdef SPARKLE
	c += texture2D(u_sparkle, v_texcoord * 4.0).rgb * diffuse * 0.5;
#endif
	gl_FragColor = vec4(clamp(c, 0.0, 1.0) * base.a * u_tint.a, base.a * u_tint.a);
}
