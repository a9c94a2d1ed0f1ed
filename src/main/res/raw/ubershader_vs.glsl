uniform mat4 aProjectionMatrix;
uniform mat4 aWorldToCamMatrix;
uniform mat4 aObjectToWorldMatrix;
uniform vec3 aLightPosWorldSpace;
uniform vec3 aLightColor;
uniform float aLightAmbient;
uniform float aLightFalloffDistance;
uniform vec3 aCamPosInWorldSpace;
uniform float aHasSpecular;
uniform int iLit;
uniform int iUseVertexColors;

attribute vec3 aPosition;
attribute vec3 aNormal;
attribute vec2 aTextureCoord;
attribute vec3 aColor;

varying vec2 vTextureCoord;
varying vec4 vColor;

void main()
{
	vec4 worldPos = aObjectToWorldMatrix * vec4(aPosition, 1.0);
	vec3 color = vec3(1.0);
	if (iUseVertexColors == 1)
		color = aColor;
	if (iLit == 1)
	{
		vec3 n = normalize((aObjectToWorldMatrix * vec4(aNormal, 0.0)).xyz);
		vec3 toLight = aLightPosWorldSpace - worldPos.xyz;
		vec3 l = normalize(toLight);
		float atten = clamp(1.0 - length(toLight) / aLightFalloffDistance, 0.0, 1.0);
		vec3 v = normalize(aCamPosInWorldSpace - worldPos.xyz);
		float spec = aHasSpecular * pow(max(dot(reflect(-l, n), v), 0.0), 16.0);
		color = color * (aLightAmbient + max(dot(n, l), 0.0) * atten * aLightColor) + spec * atten * aLightColor;
	}
	vColor = vec4(color, 1.0);
	vTextureCoord = aTextureCoord;
	gl_Position = aProjectionMatrix * aWorldToCamMatrix * worldPos;
}
