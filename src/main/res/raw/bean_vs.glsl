uniform mat4 u_model;
uniform mat4 u_view;
uniform mat4 u_projection;
uniform vec3 u_cameraPosModel;
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_texcoord;
varying vec2 v_texcoord;
varying vec3 v_normal;
varying vec3 v_viewDir;

void main()
{
	v_texcoord = a_texcoord;
	v_normal = a_normal;
	v_viewDir = u_cameraPosModel - a_position.xyz;
	gl_Position = u_projection * u_view * u_model * a_position;
}
