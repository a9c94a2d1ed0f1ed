attribute vec3 aPosition;
attribute vec2 textureCoord;
varying vec2 vTextureCoord;

void main()
{
	vTextureCoord = textureCoord;
	gl_Position = vec4(aPosition, 1.0);
}
