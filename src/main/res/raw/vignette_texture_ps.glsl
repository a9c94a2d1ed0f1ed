precision mediump float;
uniform sampler2D iTextureHandle;
varying vec2 vTextureCoord;
varying vec4 vColor;
varying vec3 vScreenPos;

void main()
{
	float vignette = 1.0 - 0.6 * smoothstep(0.5, 1.45, length(vScreenPos.xy / vScreenPos.z));
	gl_FragColor = texture2D(iTextureHandle, vTextureCoord) * vec4(vColor.rgb * vignette, vColor.a);
}
