uniform mat4 aProjectionMatrix;
uniform mat4 aWorldToCamMatrix;
uniform mat4 aObjectToWorldMatrix;

attribute vec3 aPosition;
attribute vec2 aTextureCoord;

varying vec2 vTextureCoord;
varying vec4 vColor;

void main()
{
	vec4 dir = aWorldToCamMatrix * vec4((aObjectToWorldMatrix * vec4(aPosition, 0.0)).xyz, 0.0);
	vTextureCoord = aTextureCoord;
	vColor = vec4(1.0);
	gl_Position = (aProjectionMatrix * vec4(dir.xyz, 1.0)).xyww;
}
