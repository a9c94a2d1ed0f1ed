package nils.engine5000;

public final class R {
    public static final class string {
        public static int app_name=0x7f060001;
        public static int hello=0x7f060000;
    };
    public static final class raw{
    	public static int deprecated_ubershader_ps = 0x7f050015;
    	public static int simpleblit_ps=0x7f05003e;
    	public static int simpleblit_vs=0x7f05003f;
    	public static int texture_envmap_ps=0x7f050043;
    	public static int texture_lambert_phong_ps=0x7f050044;
    	public static int texture_lambert_ps=0x7f050045;
    	public static int texture_ps = 0x7f050046;
    	public static int ubershader_envmap_vs = 0x7f050047;
    	public static int ubershader_vs=0x7f050048;
    	public static int vertexcolors_lambert_phong_ps=0x7f050049;
    	public static int vertexcolors_lambert_ps=0x7f05004a;
    	public static int vertexcolors_ps=0x7f05004b;
    	public static int vertexcolors_texture_lambert_phong_ps=0x7f05004c;
    	public static int vertexcolors_texture_ps=0x7f05004d;
    	
    };
    public static final class layout{
    	public static int main = 0x7f030007;
    }
    
    public static final class drawable{
    	public static int ic_launcher = 0x7f02002f;
    }
}
