precision mediump float;
uniform sampler2D texture1;
varying vec2 vTextureCoord;

void main()
{
	gl_FragColor = texture2D(texture1, vTextureCoord);
}
