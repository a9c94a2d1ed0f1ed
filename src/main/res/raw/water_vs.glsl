uniform mat4 aProjectionMatrix;
uniform mat4 aWorldToCamMatrix;
uniform mat4 aObjectToWorldMatrix;
uniform vec3 aLightPosWorldSpace;
uniform vec3 aCamPosInWorldSpace;
uniform float animTime;

attribute vec3 aPosition;
attribute vec3 aNormal;
attribute vec2 aTextureCoord;

varying vec2 vWaveCoord0;
varying vec2 vWaveCoord1;
varying vec3 vScreenPos;
varying vec3 vNormal;
varying vec3 vToLight;
varying vec3 vToCam;

void main()
{
	vec4 worldPos = aObjectToWorldMatrix * vec4(aPosition, 1.0);
	vWaveCoord0 = aTextureCoord + vec2(0.02, 0.01) * animTime;
	vWaveCoord1 = aTextureCoord * 0.7 + vec2(-0.015, 0.025) * animTime;
	vNormal = (aObjectToWorldMatrix * vec4(aNormal, 0.0)).xyz;
	vToLight = aLightPosWorldSpace - worldPos.xyz;
	vToCam = aCamPosInWorldSpace - worldPos.xyz;
	gl_Position = aProjectionMatrix * aWorldToCamMatrix * worldPos;
	vScreenPos = gl_Position.xyw;
}
