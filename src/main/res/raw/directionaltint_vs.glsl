uniform mat4 u_model;
uniform mat4 u_view;
uniform mat4 u_projection;
uniform vec4 u_lightDirModel;
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_texcoord;
varying vec2 v_texcoord;
varying float v_diffuse;

void main()
{
	v_texcoord = a_texcoord;
	v_diffuse = max(dot(normalize(a_normal), u_lightDirModel.xyz), 0.0);
	gl_Position = u_projection * u_view * u_model * a_position;
}
