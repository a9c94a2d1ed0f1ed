precision mediump float;
uniform sampler2D iTextureHandle;
uniform sampler2D iReflectionTexture;
uniform vec3 aLightColor;
uniform float aHasSpecular;

varying vec2 vWaveCoord0;
varying vec2 vWaveCoord1;
varying vec3 vScreenPos;
varying vec3 vNormal;
varying vec3 vToLight;
varying vec3 vToCam;

void main()
{
	vec3 bump = texture2D(iTextureHandle, vWaveCoord0).rgb + texture2D(iTextureHandle, vWaveCoord1).rgb - 1.0;
	vec2 screen = vScreenPos.xy / vScreenPos.z * 0.5 + 0.5;
	vec3 reflection = texture2D(iReflectionTexture, clamp(screen + bump.xy * 0.03, 0.0, 1.0)).rgb;
	vec3 n = normalize(normalize(vNormal) + vec3(bump.x, 0.0, bump.y) * 0.3);
	vec3 h = normalize(normalize(vToLight) + normalize(vToCam));
	float spec = aHasSpecular * pow(max(dot(n, h), 0.0), 64.0);
	gl_FragColor = vec4(reflection * 0.85 + spec * aLightColor, 1.0);
}
