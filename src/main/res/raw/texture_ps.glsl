precision mediump float;
uniform sampler2D iTextureHandle;
varying vec2 vTextureCoord;
varying vec4 vColor;

void main()
{
	gl_FragColor = texture2D(iTextureHandle, vTextureCoord) * vColor;
}
