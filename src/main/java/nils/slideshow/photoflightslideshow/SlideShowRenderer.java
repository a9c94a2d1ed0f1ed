/*
 * Renders an OpenGL ES 2 slideshow over a water plane. Each picture from a background-loaded
 * playlist appears far down the negative z axis, flies toward a camera near the origin, is held at
 * a display depth, and is pushed past the camera when the next one flies in. Each frame,
 * RenderScene holds the object's lock and applies any pending restore bundle. It then advances the
 * display state machine and all positions through UpdateScene. Next it draws pictures and skybox
 * from a y-mirrored camera into a small reflection framebuffer. Last it draws pictures, water
 * (which samples that reflection) and skybox from the main camera, optionally into an offscreen
 * buffer that is recorded and blitted to the screen. Non-GL data (bitmaps, quad buffers, light) is
 * loaded before GL objects are created from it, and FreeOpenGLAssets takes the same lock as
 * rendering, so freeing and drawing never interleave.
 */
package nils.slideshow.photoflightslideshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

import nils.com.slideshowtoolkit5000.BaseRenderer;
import nils.com.slideshowtoolkit5000.GameRecorder;
import nils.com.slideshowtoolkit5000.PicturePlaylist;
import nils.com.slideshowtoolkit5000.SlideShowBaseApplication;
import nils.com.slideshowtoolkit5000.SlideshowBaseActivity;
import nils.engine5000.BaseModel;
import nils.engine5000.Camera;
import nils.engine5000.CombinedModel;
import nils.engine5000.FrameBuffer;
import nils.engine5000.MathHelper;
import nils.engine5000.OpenGLhelper;
import nils.engine5000.PointLight;
import nils.engine5000.Shader;
import nils.engine5000.Texture;

/**
 * Renders the photo flight slideshow: pictures fly towards the camera above a reflecting water surface,
 * surrounded by a skybox.
 */
public class SlideShowRenderer extends BaseRenderer {

    /**
     * Slideshow phases. CheckPictureLoadedAndTimeElapsed moves from waiting to flying on the first
     * successful spawn, from flying to showing after m_TransitionTime, and from showing back to
     * flying once m_PictureDisplayTime has passed and the next picture is loaded.
     * MovePicturesAndCamera places the pictures and camera differently in each phase.
     */
    protected enum DisplayState {
        eWaitingForFirstPicture, eShowingPicture, eFlyingToNext
    }

    // Tunable parameters
    // ---------------------------------------------------------------------------------------------------------------
    // Photo display parameters
    final static float m_PictureDisplayDepth = 1.0f;
    /**
     * Distances along negative z from the camera plane at z=0: new pictures appear at z=-10, and
     * m_PictureDisplayDepth stops them at z=-1. The difference, 9, equals the beyond-camera
     * distance used for the previous picture in MovePicturesAndCamera, so that picture starts its
     * exit exactly where it was displayed.
     */
    final static float m_PictureSpawnDepth = 10.0f;
    /**
     * Same value as m_CameraHeight, so pictures are centred at eye level above the water plane at
     * y=0.
     */
    final static float m_PictureHeight = 0.55f;
    /**
     * The shared Perlin coordinate advances by 0.5 per unit of timeDelta, so the sway repeats
     * slowly; the two ranges below scale the noise added to picture position and to its Euler
     * angles.
     */
    final static double PictureNoiseTimeMultiplier = 0.5;
    final static float m_PicturesPerlinSwayRange = 0.025f;
    final static float m_PicturesPerlinRotateRange = 0.035f;
    final static float m_CameraHeight = 0.55f;
    /**
     * Peak roll, yaw and pitch scales: MovePicturesAndCamera multiplies them by the bell and
     * half-sine curves, so roll and yaw reach these values where SmoothHalfSineSpecial is plus or
     * minus one.
     */
    final static float m_CameraPitchRange = 0.17453292f;
    final static float m_CameraYawRange = 0.12217305f;
    final static float m_CameraRollRange = 0.17453292f;
    final static float m_CameraPerlinRotateRange = 0.0f;
    final static float m_CameraPerlinSwayRange = 0.0f;
    /**
     * Scales the sideways bell curve that moves the camera to one side of the incoming picture;
     * its sign comes from m_PassBySide.
     */
    final static float m_CameraSidewaysMovementRange = 0.65f;

    // Rendering config
    // ---------------------------------------------------------------------------------------------------------------
    final static boolean m_bRenderPictures = true;
    /**
     * m_bRenderSkybox gates the skybox in both passes, and m_bRenderWater gates the water in the
     * main pass only; the reflection pass never draws water.
     */
    final static boolean m_bRenderSkybox = true;
    final static boolean m_bRenderWater = true;
    /**
     * The light sits far up, to the right and ahead of the scene; it feeds the lit, specular water
     * material, while pictures and skybox are unlit.
     */
    final static float m_LightAmbient = 0.75f;
    final static float m_LightHeight = 100.0f;
    final static float m_LightX = 50.0f;
    final static float m_LightZ = -200.0f;
    final static float m_ProjectionYFOV = 70.0f;
    /**
     * Near and far planes shared by both cameras; the far plane of 200 leaves room for the 25-unit
     * water grid and the debug water offset.
     */
    final static float m_ProjectionNear = 0.1f;
    final static float m_ProjectionFar = 200.0f;
    final static float m_PhotoThickness = 0.01f;
    final static float m_FrameWidth = 0.05f;
    /**
     * Not final, so changing it alters every picture model built afterwards: the longer edge of a
     * plain frame, and via the 0.8 factor the width of a polaroid frame.
     */
    static float m_PhotoFrameSize = 1.0f;

    // Preferences
    // ---------------------------------------------------------------------------------------------------------------
    protected boolean m_b16BitsPictures = false;
    protected boolean m_b16BitsRenderer = false;
    /**
     * With the smaller surface enabled the scene renders at half the screen size and is scaled up
     * by RenderFrameBufferFullScreen.
     */
    protected boolean m_bRenderToSmallerSurface = false;
    protected float m_SmallerSurfaceScaleFactor = 0.5f;
    protected boolean m_bShuffle = true;
    protected boolean m_bSound = false;
    protected boolean m_bPolaroids = false;
    /**
     * Both times are in the units of timeDelta and are replaced by LoadPreferences; the showing
     * phase waits m_PictureDisplayTime and a flight lasts m_TransitionTime.
     */
    protected double m_PictureDisplayTime = 3.0;
    protected double m_TransitionTime = 6.0;
    /**
     * When true, a failed load makes SpawnLoadedPicture ask the activity for a toast naming the
     * requested file.
     */
    protected boolean m_bReportLoadErrors = true;

    // State related information
    // ---------------------------------------------------------------------------------------------------------------
    protected DisplayState m_DisplayState = DisplayState.eWaitingForFirstPicture;
    /**
     * Plus or minus one, picked at random at the start of each flight; it flips the sign of the
     * camera's sideways offset, roll and yaw together so the swerve mirrors as a whole.
     */
    protected float m_PassBySide = 1.0f;
    /**
     * Sum of the z steps the flying picture takes toward its target; UpdateScene turns it into a
     * water texture scroll and subtracts a full texture repeat whenever the scroll exceeds one.
     */
    protected double m_WorldZoffset = 0.0;
    /**
     * Time accumulated in the showing and flying phases, compared against the display and
     * transition times.
     */
    protected double m_CurrentPictureShowingTime = 0.0;
    protected double m_TimeFlying = 0.0;
    /**
     * Input to every Perlin noise sample for picture sway; reset to zero at the end of a flight
     * once it exceeds 1000.
     */
    protected double m_PicturesPerlinCoord = 0.0;

    /**
     * Pictures in spawn order: the last entry is the newest (flying in or showing) and index 0 is
     * the previous one while a flight is in progress.
     */
    protected ArrayList<PictureListEntry> m_PictureList = new ArrayList<PictureListEntry>();
    /**
     * True while a background load has been requested and not yet consumed by SpawnLoadedPicture;
     * it is also set when the playlist returns no file name.
     */
    protected boolean m_bLoadRequested = false;
    /**
     * File name of the last request, copied so toasts and m_CurrentShowingFile keep it after the
     * playlist moves on.
     */
    protected String m_LastRequestedFileToLoad = null;
    protected String m_CurrentShowingFile = null;
    protected Random m_Random = new Random();
    protected PerlinNoise m_Perlin = new PerlinNoise();

    // Rendering related
    // ---------------------------------------------------------------------------------------------------------------
    protected PicturePlaylist m_PlayList;
    /**
     * Cached in onSurfaceChanged so RefreshPlayList can configure a new playlist without querying
     * GL; it is 0 before the first surface change.
     */
    protected int m_MaxTextureSize = 0;

    /**
     * Null when the render size equals the screen size; otherwise the offscreen target.
     * RenderScene also creates it lazily when recording needs it.
     */
    protected FrameBuffer m_MainBackBuffer = null;
    protected Shader m_SimpleSurfaceBlitShader = null;

    /**
     * The mirrored view is rendered at 35 percent of the real screen size and sampled by the water
     * shader on texture unit 1.
     */
    protected FrameBuffer m_ReflectionBuffer = null;
    protected float m_ReflectionBufferScaleFactor = 0.35f;
    protected int m_ReflectionBufferWidth = 0;
    protected int m_ReflectionBufferHeight = 0;

    /**
     * Frame backgrounds for picture models: white for plain frames, red when CreatePictureModel is
     * asked for a border, and the polaroid card for polaroid frames.
     */
    protected Texture m_PictureWhiteTexture;
    protected Texture m_PictureRedTexture;
    protected Texture m_PolaroidBackgroundTexture;
    protected Texture m_FallbackWaterTexture;
    /**
     * Mipmapped texture from the ARGB_8888 waves bitmap, used as the water material's texture.
     */
    protected Texture m_WaterNormalsTextures;
    protected Texture[] m_SkyBoxTextures;

    /**
     * Pictures and skybox each have a plain shader for the reflection pass and a vignette variant
     * for the main pass; the materials are switched before every render.
     */
    protected Shader m_PictureShader = null;
    protected Shader m_VignettePictureShader = null;
    /**
     * Decoded in LoadAllNonOpenGLAssets and turned into textures in LoadAllOpenGLAssets, so the
     * bitmaps outlive a GL context loss.
     */
    protected Bitmap m_PolaroidBackgroundBitmap = null;
    protected Bitmap m_WhiteBitmap = null;
    protected Bitmap m_RedBitmap = null;
    protected Bitmap m_WaterNormalsBitmap;
    protected Bitmap[] m_SkyBoxBitmaps;

    /**
     * The reflection camera's transform is overwritten each frame with a y-mirrored copy of the
     * main camera's transform.
     */
    protected PointLight m_Light;
    protected Camera m_Camera;
    protected Camera m_ReflectionCamera;

    protected BaseModel m_WaterSurface = null;
    /**
     * A direct reference to the water model's native vertex data; UpdateScene writes scrolled
     * values into it in place.
     */
    protected FloatBuffer m_WaterVertexBuffer = null;
    /**
     * One float per triangle corner, copied once at creation so each frame's scroll is added to
     * the unchanged value.
     */
    protected float[] m_WaterOriVcoords = null;
    protected Shader m_WaterShader = null;
    /**
     * Uploaded as the water shader's animTime uniform.
     */
    protected double m_WaterAnimTime = 0.0;
    /**
     * The texture repeats 13 times across the 25-unit grid, so one repeat spans 25/13, about 1.92
     * world units; UpdateScene uses this ratio to convert world offset into texture scroll.
     */
    protected float m_WaterUVscale = 13.0f;
    protected float m_WaterSize;
    /**
     * Grid resolution; the scroll loops and the copy array size both depend on it: 10 times 10
     * quads give 200 triangles and 600 corners.
     */
    protected int m_NumWaterWidthQuads = 10;
    protected int m_NumWaterHeightQuads = 10;

    /**
     * Six inward-facing quads combined into one model, re-centred on whichever camera is
     * rendering.
     */
    protected CombinedModel m_SkyBox = null;
    protected Shader m_SkyBoxShader = null;
    protected Shader m_VignetteSkyBoxShader = null;

    /**
     * Scratch vectors reused across calls to avoid per-frame allocation; their contents are only
     * meaningful within the method that just set them.
     */
    protected Vector3f m_TmpVec0 = new Vector3f();
    protected Vector3f camPos = new Vector3f();
    protected Vector3f m_tmpPos = new Vector3f();
    protected Vector3f m_tmpCameraPos = new Vector3f();
    protected Vector3f tmpVector = new Vector3f();
    protected Matrix3f tmpMatrix = new Matrix3f();
    // FrameBuffer utility stuff
    private FloatBuffer _qvb;
    private ShortBuffer _qib;
    final float[] _quadv = { -1.0f, -1.0f, 0, 0, 0, -1.0f, 1.0f, 0, 0, 1, 1.0f, 1.0f, 0, 1, 1, 1.0f, -1.0f, 0, 1, 0 };

    /**
     * Same quad with the v coordinate flipped.
     */
    final float[] _quadv_upside_down = { -1.0f, -1.0f, 0, 0, 1, -1.0f, 1.0f, 0, 0, 0, 1.0f, 1.0f, 0, 1, 0, 1.0f, -1.0f,
            0, 1, 1 };

    /**
     * Two triangles, 0-1-2 and 2-3-0, covering the quad.
     */
    final short[] _quadi = { 0, 1, 2, 2, 3, 0 };

    /**
     * Creates a new slideshow renderer.
     *
     * @param ctx Context to use
     */
    public SlideShowRenderer(Context ctx, SlideshowBaseActivity mainActivity, LiveWallpaperService wallpaperService) {
        super(ctx, mainActivity, wallpaperService);
    }

    /**
     * @see nils.com.slideshowtoolkit5000.BaseRenderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10 , int,
     *      int)
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The base class runs first; then all slideshow state returns to its start, so after a
        // surface change the show restarts by waiting for a freshly loaded picture.
        super.onSurfaceChanged(gl, width, height);

        // reset camera positions to a given state
        m_CurrentPictureShowingTime = m_PictureDisplayTime;
        m_DisplayState = DisplayState.eWaitingForFirstPicture;
        m_bLoadRequested = false;
        m_CurrentShowingFile = null;
        m_LastRequestedFileToLoad = null;

        m_WorldZoffset = 0.0;
        m_WaterAnimTime = 0.0;
        m_PicturesPerlinCoord = 0.0;

        // Create the playlist object here
        if (m_PlayList != null) {
            // Stops the previous playlist's preloader before it is replaced, so its thread is not
            // left loading for an object no longer referenced.
            m_PlayList.StopPreloaderThread();
        }
        int[] maxTextureSize = new int[1];
        // The GL maximum texture size limits how large the playlist may make picture textures, and
        // it is cached for RefreshPlayList.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        m_MaxTextureSize = maxTextureSize[0];

        m_PlayList = PicturePlaylist.CreateFromCategorisedPlayList(m_Context,
                ((SlideShowBaseApplication) m_Application).m_PlayList, m_b16BitsPictures, m_bShuffle, m_bPolaroids,
                ((SlideShowBaseApplication) m_Application));
        // Uses the render size as currently computed, so the playlist can size pictures for the
        // surface actually drawn to.
        m_PlayList.SetupScreenDependentProperties(m_RenderWidth, m_RenderHeight, maxTextureSize[0]);
        m_PlayList.StartPreloaderThread();
    }

    @Override
    protected void LoadPreferences() {
        super.LoadPreferences();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_Context);
        // The preferences store whole numbers, converted to double seconds; the defaults here
        // apply only when the key is absent.
        m_PictureDisplayTime = prefs.getInt("spwanIntervalPref", 2);
        m_TransitionTime = prefs.getInt("cameraSpeedPref", 6);

        m_bRenderToSmallerSurface = prefs.getBoolean("lowresPref", false);

        m_bShuffle = prefs.getBoolean("shufflePref", true);

        m_bReportLoadErrors = !prefs.getBoolean("ignoreLoadErrors", false);

        m_bPolaroids = prefs.getBoolean("polaroidPref", false);

        // The string value "0" selects 16 bits; any other value, including the default "1",
        // selects full depth.
        if (prefs.getString("renderBitDephtPref", "1").equals("0")) {
            m_b16BitsRenderer = true;
        } else {
            m_b16BitsRenderer = false;
        }
        if (prefs.getString("pictureBitDephtPref", "1").equals("0")) {
            m_b16BitsPictures = true;
        } else {
            m_b16BitsPictures = false;
        }

        m_bSound = prefs.getBoolean("soundPref", false);
    }

    /**
     * Loads all non OpenGL assets.
     */
    @Override
    protected void LoadAllNonOpenGLAssets() {
        // Builds everything that survives a GL context loss. LoadAllOpenGLAssets turns the bitmaps
        // into textures.
        super.LoadAllNonOpenGLAssets();

        // load postprocessing quad
        _qvb = ByteBuffer.allocateDirect(_quadv.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // GL reads client vertex data from a direct buffer in native byte order; put advances the
        // position, so it is reset to 0 for GL to read from the start.
        _qvb.put(_quadv);
        ((Buffer) _qvb).position(0);
        // Two bytes per short index.
        _qib = ByteBuffer.allocateDirect(_quadi.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        _qib.put(_quadi);
        ((Buffer) _qib).position(0);

        // Seeds the generator that picks each flight's pass-by side, so runs differ.
        m_Random.setSeed(System.currentTimeMillis());

        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        // inScaled false keeps the resource pixels at their stored size instead of scaling them by
        // screen density.
        options.inScaled = false;
        if (m_b16BitsRenderer) {
            // RGB_565 halves texture memory, and dithering reduces the banding that the reduced
            // colour depth causes.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
        } else {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        m_PolaroidBackgroundBitmap = BitmapFactory.decodeResource(m_Context.getResources(),
                R.raw.polaroid_background, options);
        m_WhiteBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.picturewhite, options);
        m_RedBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.picturered, options);

        // Stuff for skybox
        m_SkyBoxBitmaps = new Bitmap[6];
        // Front
        m_SkyBoxBitmaps[0] = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.sea_front256, options);
        // Left
        m_SkyBoxBitmaps[1] = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.sea_left256, options);
        // Back
        m_SkyBoxBitmaps[2] = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.sea_back256, options);
        // Right
        m_SkyBoxBitmaps[3] = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.sea_right512, options);
        // Top
        m_SkyBoxBitmaps[4] = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.sea_top256, options);
        // Bottom
        m_SkyBoxBitmaps[5] = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.sea_bottom256, options);

        // Water normals are always loaded as ARGB8888
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The shared options object is changed only after the frame and skybox bitmaps are
        // decoded, so those keep the depth chosen above.
        m_WaterNormalsBitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.raw.waves512, options);

        // Ambient 0.75 with white colour; the far position makes the light direction nearly the
        // same across the small scene.
        m_Light = new PointLight();
        m_Light.m_Position = new Vector3f(m_LightX, m_LightHeight, m_LightZ);
        m_Light.m_Ambient = m_LightAmbient;
        m_Light.m_Color = new Vector3f(1, 1, 1);

    }

    /**
     * Loads all OpenGL assets.
     */
    @Override
    protected void LoadAllOpenGLAssets() {
        // Creates every GL object from the decoded bitmaps and builds the render targets, cameras,
        // water grid and skybox; it ends by emptying the picture list and marking the assets
        // loaded.
        super.LoadAllOpenGLAssets();
        OpenGLhelper.checkGlError("LoadAllOpenGLAssets BEGIN", true, true);

        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        // Example: a 1081 by 1920 screen with the smaller surface gives (int) 540.5 = 540 by 960.
        // Without it, the size stays 1081 by 1920 and the next step trims it to 1080.
        if (m_bRenderToSmallerSurface) {
            m_RenderWidth = (int) (m_RealScreenWidth * m_SmallerSurfaceScaleFactor);
            m_RenderHeight = (int) (m_RealScreenHeight * m_SmallerSurfaceScaleFactor);
        } else {
            m_RenderWidth = m_RealScreenWidth;
            m_RenderHeight = m_RealScreenHeight;
        }

        // Make both width and height a multiple of 2
        m_RenderWidth -= m_RenderWidth % 2;
        m_RenderHeight -= m_RenderHeight % 2;

        // Any difference from the real size, including the odd-pixel trim, needs an offscreen
        // buffer; the 1080 by 1920 case above therefore renders offscreen and is blitted to the
        // screen.
        if (m_RenderWidth == m_RealScreenWidth && m_RenderHeight == m_RealScreenHeight) {
            m_MainBackBuffer = null;
        } else {
            m_MainBackBuffer = new FrameBuffer();
            m_MainBackBuffer.Init(m_RenderWidth, m_RenderHeight, true, true, m_b16BitsRenderer);
            OpenGLhelper.checkGlError("Init framebuffer", true, true);
        }

        m_SimpleSurfaceBlitShader = new Shader(R.raw.simpleblit_vs, R.raw.simpleblit_ps, m_Context, m_ShaderCache);
        OpenGLhelper.checkGlError("Init blit shader", true, true);

        m_ReflectionBuffer = new FrameBuffer();
        // Example: a 1080 by 1920 screen gives a 378 by 672 reflection buffer, always based on the
        // real screen size and not on the render size.
        m_ReflectionBufferWidth = (int) (m_RealScreenWidth * m_ReflectionBufferScaleFactor);
        m_ReflectionBufferHeight = (int) (m_RealScreenHeight * m_ReflectionBufferScaleFactor);
        m_ReflectionBuffer.Init(m_ReflectionBufferWidth, m_ReflectionBufferHeight, true, true, m_b16BitsRenderer);
        OpenGLhelper.checkGlError("Init framebuffer", true, true);

        // Any request made before a context reset is dropped, so CheckPictureLoadedAndTimeElapsed
        // issues a new one.
        m_bLoadRequested = false;

        m_PictureWhiteTexture = new Texture();
        m_PictureWhiteTexture.Create(m_WhiteBitmap, true, true);

        m_PolaroidBackgroundTexture = new Texture();
        m_PolaroidBackgroundTexture.Create(m_PolaroidBackgroundBitmap, true, true);

        m_PictureRedTexture = new Texture();
        m_PictureRedTexture.Create(m_RedBitmap, true, true);

        m_WaterNormalsTextures = new Texture();
        // Only the water texture gets mipmaps; it is tiled 13 times and seen at grazing angles.
        m_WaterNormalsTextures.CreateMipmapped(m_WaterNormalsBitmap, false);

        m_SkyBoxTextures = new Texture[6];
        for (int i = 0; i < 6; i++) {
            m_SkyBoxTextures[i] = new Texture();
            m_SkyBoxTextures[i].Create(m_SkyBoxBitmaps[i], true, true);
        }

        // ---------------------------------------------------------------------------------
        // Create cameras
        // ---------------------------------------------------------------------------------

        float aspect = (float) m_RenderWidth / (float) m_RenderHeight;

        m_Camera = new Camera();
        m_ReflectionCamera = new Camera();
        // Both cameras get identical projections so the reflection lines up with the water;
        // landscape uses a horizontal field of view of 80 and portrait uses 50.
        if (aspect > 1) {
            m_Camera.CreatePerspectiveProjectionFOVX(80.0f, aspect, m_ProjectionNear, m_ProjectionFar);
            m_ReflectionCamera.CreatePerspectiveProjectionFOVX(80.0f, aspect, m_ProjectionNear, m_ProjectionFar);
        } else {
            m_Camera.CreatePerspectiveProjectionFOVX(50.0f, aspect, m_ProjectionNear, m_ProjectionFar);
            m_ReflectionCamera.CreatePerspectiveProjectionFOVX(50.0f, aspect, m_ProjectionNear, m_ProjectionFar);
        }
        m_Camera.SetRotationFromEulerAngles(0.0f, 0.0f, 0.0f);
        m_ReflectionCamera.SetRotationFromEulerAngles(0.0f, 0.0f, 0.0f);

        // ---------------------------------------------------------------------------------
        // Create picture shaders
        // ---------------------------------------------------------------------------------
        m_PictureShader = new Shader(R.raw.ubershader_vs, R.raw.texture_ps, m_Context, m_ShaderCache);
        m_VignettePictureShader = new Shader(R.raw.vignette_ubershader_vs, R.raw.vignette_texture_ps, m_Context,
                m_ShaderCache);

        // ---------------------------------------------------------------------------------
        // Create water plane model
        // ---------------------------------------------------------------------------------
        m_WaterSize = 12.5f;
        // A 25 by 25 unit grid of 10 by 10 quads with UVs repeating 13 times. The rotation about x
        // lays the grid flat at y=0, the plane about which the reflection camera is mirrored.
        m_WaterSurface = BaseModel.CreateQuadGridXY(2.0f * m_WaterSize, 2.0f * m_WaterSize, m_NumWaterWidthQuads,
                m_NumWaterHeightQuads, m_WaterUVscale, m_WaterUVscale, new Vector3f(1, 1, 1));
        m_WaterSurface.SetPosition(new Vector3f(0, 0, 0));
        m_WaterSurface.SetRotationFromEulerAngles(-1.5707964f, 0.0f, 0.0f);

        m_WaterSurface.GetMaterialReference().m_Texture = m_WaterNormalsTextures;
        m_WaterSurface.GetMaterialReference().m_bUseTexture = true;
        m_WaterSurface.GetMaterialReference().m_bUseVertexColors = false;
        m_WaterSurface.GetMaterialReference().m_bHasSpecular = true;
        m_WaterSurface.GetMaterialReference().m_bLit = true;

        m_WaterShader = new Shader(R.raw.water_vs, R.raw.water_ps, m_Context, m_ShaderCache);
        m_WaterSurface.GetMaterialReference().SetShader(m_WaterShader);

        // Store the vertex buffer for use in the update loop
        m_WaterVertexBuffer = m_WaterSurface.GetNativeVertexBufferReference();
        // Keep the original per-vertex values (component 7 of each 11-float vertex) so the scrolling offset
        // is always applied to the original data and doesn't accumulate every frame
        m_WaterOriVcoords = new float[m_NumWaterWidthQuads * m_NumWaterHeightQuads * 2 * 3];
        // Each triangle stores three consecutive 11-float vertices. For triangle i and corner j
        // the value sits at i*33 + 7 + j*11; for example, i=1 and j=2 give index 62.
        int k = 0;
        for (int i = 0; i < m_NumWaterWidthQuads * m_NumWaterHeightQuads * 2; i++) {
            for (int j = 0; j < 3; j++) {
                m_WaterOriVcoords[k] = m_WaterVertexBuffer.get(i * 11 * 3 + 7 + j * 11);
                k++;
            }
        }

        // ---------------------------------------------------------------------------------
        // Create skybox model
        // ---------------------------------------------------------------------------------
        m_SkyBoxShader = new Shader(R.raw.skybox_vs, R.raw.texture_ps, m_Context, m_ShaderCache);
        m_VignetteSkyBoxShader = new Shader(R.raw.vignettte_skybox_vs, R.raw.vignette_texture_ps, m_Context,
                m_ShaderCache);

        // Half-size of the skybox cube; the cube is re-centred on the active camera before each
        // draw, so only its direction from the camera matters.
        float S = 2.0f;

        BaseModel skybox_front = BaseModel.CreateQuad(new Vector3f(S, S, -S), new Vector3f(-S, S, -S), new Vector3f(-S,
                -S, -S), new Vector3f(S, -S, -S), 1.0f, 1.0f, new Vector3f(1, 1, 1));
        skybox_front.GetMaterialReference().m_Texture = m_SkyBoxTextures[0];
        skybox_front.GetMaterialReference().m_bUseTexture = true;
        skybox_front.GetMaterialReference().m_bUseVertexColors = false;
        skybox_front.GetMaterialReference().m_bHasSpecular = false;
        skybox_front.GetMaterialReference().m_bLit = false;
        skybox_front.GetMaterialReference().SetShader(m_SkyBoxShader);

        BaseModel skybox_left = BaseModel.CreateQuad(new Vector3f(-S, S, -S), new Vector3f(-S, S, S), new Vector3f(-S,
                -S, S), new Vector3f(-S, -S, -S), 1.0f, 1.0f, new Vector3f(1, 1, 1));
        skybox_left.GetMaterialReference().m_Texture = m_SkyBoxTextures[1];
        skybox_left.GetMaterialReference().m_bUseTexture = true;
        skybox_left.GetMaterialReference().m_bUseVertexColors = false;
        skybox_left.GetMaterialReference().m_bHasSpecular = false;
        skybox_left.GetMaterialReference().m_bLit = false;
        skybox_left.GetMaterialReference().SetShader(m_SkyBoxShader);

        BaseModel skybox_back = BaseModel.CreateQuad(new Vector3f(-S, S, S), new Vector3f(S, S, S), new Vector3f(S, -S,
                S), new Vector3f(-S, -S, S), 1.0f, 1.0f, new Vector3f(1, 1, 1));
        skybox_back.GetMaterialReference().m_Texture = m_SkyBoxTextures[2];
        skybox_back.GetMaterialReference().m_bUseTexture = true;
        skybox_back.GetMaterialReference().m_bUseVertexColors = false;
        skybox_back.GetMaterialReference().m_bHasSpecular = false;
        skybox_back.GetMaterialReference().m_bLit = false;
        skybox_back.GetMaterialReference().SetShader(m_SkyBoxShader);

        BaseModel skybox_right = BaseModel.CreateQuad(new Vector3f(S, S, S), new Vector3f(S, S, -S),
                new Vector3f(S, -S, -S), new Vector3f(S, -S, S), 1.0f, 1.0f, new Vector3f(1, 1, 1));
        skybox_right.GetMaterialReference().m_Texture = m_SkyBoxTextures[3];
        skybox_right.GetMaterialReference().m_bUseTexture = true;
        skybox_right.GetMaterialReference().m_bUseVertexColors = false;
        skybox_right.GetMaterialReference().m_bHasSpecular = false;
        skybox_right.GetMaterialReference().m_bLit = false;
        skybox_right.GetMaterialReference().SetShader(m_SkyBoxShader);

        BaseModel skybox_top = BaseModel.CreateQuad(new Vector3f(S, S, -S), new Vector3f(S, S, S), new Vector3f(-S, S,
                S), new Vector3f(-S, S, -S), 1.0f, 1.0f, new Vector3f(1, 1, 1));
        skybox_top.GetMaterialReference().m_Texture = m_SkyBoxTextures[4];
        skybox_top.GetMaterialReference().m_bUseTexture = true;
        skybox_top.GetMaterialReference().m_bUseVertexColors = false;
        skybox_top.GetMaterialReference().m_bHasSpecular = false;
        skybox_top.GetMaterialReference().m_bLit = false;
        skybox_top.GetMaterialReference().SetShader(m_SkyBoxShader);

        BaseModel skybox_bottom = BaseModel.CreateQuad(new Vector3f(-S, -S, -S), new Vector3f(-S, -S, S), new Vector3f(
                S, -S, S), new Vector3f(S, -S, -S), 1.0f, 1.0f, new Vector3f(1, 1, 1));
        skybox_bottom.GetMaterialReference().m_Texture = m_SkyBoxTextures[5];
        skybox_bottom.GetMaterialReference().m_bUseTexture = true;
        skybox_bottom.GetMaterialReference().m_bUseVertexColors = false;
        skybox_bottom.GetMaterialReference().m_bHasSpecular = false;
        skybox_bottom.GetMaterialReference().m_bLit = false;
        skybox_bottom.GetMaterialReference().SetShader(m_SkyBoxShader);

        // Create a small list of models
        BaseModel[] modelList = { skybox_front, skybox_left, skybox_back, skybox_right, skybox_top, skybox_bottom };
        // The six faces are combined so one Render call draws the whole box; the quarter turn
        // about y sets which texture faces forward.
        m_SkyBox = new CombinedModel(modelList);
        m_SkyBox.SetPosition(new Vector3f(0, 0, 0));
        m_SkyBox.SetRotationFromEulerAngles(0, 1.5707964f, 0);

        // ---------------------------------------------------------------------------------
        // Clear the picture list in case we're being required to refresh all OpenGL assets
        // ---------------------------------------------------------------------------------
        m_PictureList.clear();

        // Set only after every object above exists.
        m_bOpenGLAssetsLoaded = true;
        OpenGLhelper.checkGlError("LoadAllOpenGLAssets END", true, true);
    }

    /**
     * Frees OpenGL assets but leaves all non OpenGL assets in a resumable state.
     * {@link nils.com.slideshowtoolkit5000.BaseRenderer#FreeOpenGLAssets()
     * BaseRenderer.FreeOpenGLAssets} for the base version
     */
    @Override
    protected void FreeOpenGLAssets() {
        // Uses the same monitor as RenderScene, so handles are never released while a frame is
        // using them.
        synchronized (this) {
            for (int i = 0; i < m_PictureList.size(); i++) {
                // Releases each picture's texture handle. RemovePicture does the same for pictures
                // leaving the scene, so each texture is released when its picture goes.
                m_PictureList.get(i).m_PictureTexture.ReleaseOpenGLHandle();
                m_PictureList.get(i).m_PictureTexture = null;
            }

            if (m_MainBackBuffer != null) {
                m_MainBackBuffer.FreeOpenGLHandles();
                m_MainBackBuffer = null;
            }

            if (m_ReflectionBuffer != null) {
                m_ReflectionBuffer.FreeOpenGLHandles();
                m_ReflectionBuffer = null;
            }

            if (m_PictureWhiteTexture != null) {
                m_PictureWhiteTexture.ReleaseOpenGLHandle();
                m_PictureWhiteTexture = null;
            }
            if (m_PictureRedTexture != null) {
                m_PictureRedTexture.ReleaseOpenGLHandle();
                m_PictureRedTexture = null;
            }
            if (m_PolaroidBackgroundTexture != null) {
                m_PolaroidBackgroundTexture.ReleaseOpenGLHandle();
                m_PolaroidBackgroundTexture = null;
            }
            if (m_FallbackWaterTexture != null) {
                m_FallbackWaterTexture.ReleaseOpenGLHandle();
                m_FallbackWaterTexture = null;
            }
            if (m_WaterNormalsTextures != null) {
                m_WaterNormalsTextures.ReleaseOpenGLHandle();
                m_WaterNormalsTextures = null;
            }
            if (m_SkyBoxTextures != null) {
                for (int i = 0; i < m_SkyBoxTextures.length; i++) {
                    m_SkyBoxTextures[i].ReleaseOpenGLHandle();
                }
                m_SkyBoxTextures = null;
            }
            // Shaders shared by all picture models are freed here; the loop further down frees
            // whatever shader each picture material currently points to.
            for (Shader shader : new Shader[] { m_VignettePictureShader, m_WaterShader, m_SkyBoxShader, m_VignetteSkyBoxShader }) {
                if (shader != null) {
                    shader.FreeOpenGLHandles();
                }
            }
            if (m_PictureShader != null) {
                m_PictureShader.FreeOpenGLHandles();
                m_PictureShader = null;
            }

            if (m_SimpleSurfaceBlitShader != null) {
                m_SimpleSurfaceBlitShader.FreeOpenGLHandles();
                m_SimpleSurfaceBlitShader = null;
            }

            // Picture materials hold whichever shader RenderAllPictures last assigned, so each one
            // is checked for null before it is freed.
            for (int i = 0; i < m_PictureList.size(); i++) {
                for (int j = 0; j < m_PictureList.get(i).m_Model.GetModelListReference().length; j++) {
                    if (m_PictureList.get(i).m_Model.GetModelListReference()[j].GetMaterialReference()
                            .GetShaderReference() != null) {
                        m_PictureList.get(i).m_Model.GetModelListReference()[j].GetMaterialReference()
                                .GetShaderReference().FreeOpenGLHandles();
                    }
                }
            }
        }// end of synchronized block

        // call base class to free up OpenGL
        super.FreeOpenGLAssets();
    }

    /**
     * Builds a picture as two quads in the local XZ plane: a textured photo and a larger backing
     * frame, with the photo raised 0.025 in y so the two do not depth-fight. Plain frames follow
     * the image aspect: a 1.5 aspect gives a 1.0 by 0.667 frame and a 0.95 by 0.617 photo, leaving
     * 0.025 of border on each side. Polaroids use a fixed card with a square photo whatever the
     * image aspect. An aspect of exactly 1 takes the tall branch.
     */
    protected CombinedModel CreatePictureModel(Texture image, boolean adBorder, boolean polaroid) {
        float uvScale = 1.0f;
        float aspect = (float) image.m_Width / (float) image.m_Height;

        // Set up image plane
        BaseModel frame;
        if (polaroid) {

            float w = m_PhotoFrameSize * 0.8f;
            // The card is 0.8 wide and 0.8 * 12.7 / 10.4, about 0.977, deep, so it is taller than
            // wide.
            float h = m_PhotoFrameSize * 0.8f * 12.7f / 10.4f;
            frame = BaseModel.CreateQuad(new Vector3f(-0.5f * w, 0, -0.5f * h), new Vector3f(0.5f * w, 0, -0.5f * h),
                    new Vector3f(0.5f * w, 0, 0.5f * h), new Vector3f(-0.5f * w, 0, 0.5f * h), uvScale,
                    uvScale, new Vector3f(1, 1, 1));

        } else if (aspect > 1.0f) {
            // wide
            frame = BaseModel.CreateQuad(new Vector3f(-0.5f * m_PhotoFrameSize, 0, -0.5f * m_PhotoFrameSize / aspect),
                    new Vector3f(0.5f * m_PhotoFrameSize, 0, -0.5f * m_PhotoFrameSize / aspect), new Vector3f(
                            0.5f * m_PhotoFrameSize, 0, 0.5f * m_PhotoFrameSize / aspect), new Vector3f(
                            -0.5f * m_PhotoFrameSize, 0, 0.5f * m_PhotoFrameSize / aspect), uvScale,
                    uvScale, new Vector3f(1, 1, 1));
        } else {
            // tall
            frame = BaseModel.CreateQuad(new Vector3f(-0.5f * m_PhotoFrameSize * aspect, 0, -0.5f * m_PhotoFrameSize),
                    new Vector3f(0.5f * m_PhotoFrameSize * aspect, 0, -0.5f * m_PhotoFrameSize), new Vector3f(
                            0.5f * m_PhotoFrameSize * aspect, 0, 0.5f * m_PhotoFrameSize), new Vector3f(
                            -0.5f * m_PhotoFrameSize * aspect, 0, 0.5f * m_PhotoFrameSize), uvScale,
                    uvScale, new Vector3f(1, 1, 1));
        }

        // The frame stays at the model origin; only the photo quad is offset.
        m_TmpVec0.set(0, 0, 0);
        frame.SetPosition(m_TmpVec0);
        frame.SetRotationFromEulerAngles(0.0f, 0.0f, 0.0f);

        // A requested border takes precedence, and SpawnLoadedPicture then passes polaroid false;
        // otherwise polaroids get the card texture and plain frames the white one.
        if (adBorder) {
            frame.GetMaterialReference().m_Texture = m_PictureRedTexture;
        } else if (polaroid) {
            frame.GetMaterialReference().m_Texture = m_PolaroidBackgroundTexture;
        } else {
            frame.GetMaterialReference().m_Texture = m_PictureWhiteTexture;
        }
        frame.GetMaterialReference().m_bUseTexture = true;
        frame.GetMaterialReference().m_bUseVertexColors = false;
        frame.GetMaterialReference().m_bHasSpecular = false;
        frame.GetMaterialReference().m_bLit = false;
        frame.GetMaterialReference().SetShader(m_PictureShader);

        BaseModel photo;
        if (polaroid) {
            float polaroidPhotoScale = 0.875f; // TODO make this a parameter
            // The photo half-size is 0.5 * 0.875 * 0.8 = 0.35, so the photo is a 0.7 square on a
            // 0.8-wide card, with a 0.05 margin at each side.
            float w = 0.5f * polaroidPhotoScale * m_PhotoFrameSize * 0.8f;
            float h = 0.5f * polaroidPhotoScale * m_PhotoFrameSize * 0.8f;
            photo = BaseModel.CreateQuad(new Vector3f(-w, 0, -h), new Vector3f(w, 0, -h), new Vector3f(w, 0, h),
                    new Vector3f(-w, 0, h), uvScale, uvScale, new Vector3f(1, 1, 1));
            // The z offset slides the photo toward one end of the card, leaving a 0.05 margin
            // there: -(0.4885 - 0.35 - 0.05), about -0.0885. This leaves the wider margin at the
            // opposite end.
            m_TmpVec0.set(0, 0.025f, -(m_PhotoFrameSize * 0.8f * 12.7f / 10.4f * 0.5f - h - 0.5f
                    * (m_PhotoFrameSize * 0.8f - m_PhotoFrameSize * polaroidPhotoScale * 0.8f)));
        } else {

            // Set up image quad
            if (aspect > 1.0f) {
                // wide
                photo = BaseModel.CreateQuad(new Vector3f(-0.5f * (m_PhotoFrameSize - m_FrameWidth), 0, -0.5f
                        * (m_PhotoFrameSize / aspect - m_FrameWidth)), new Vector3f(0.5f
                        * (m_PhotoFrameSize - m_FrameWidth), 0, -0.5f * (m_PhotoFrameSize / aspect - m_FrameWidth)),
                        new Vector3f(0.5f * (m_PhotoFrameSize - m_FrameWidth), 0, 0.5f
                                * (m_PhotoFrameSize / aspect - m_FrameWidth)), new Vector3f(-0.5f
                                * (m_PhotoFrameSize - m_FrameWidth), 0, 0.5f
                                * (m_PhotoFrameSize / aspect - m_FrameWidth)), uvScale, uvScale,
                        new Vector3f(1, 1, 1));
            } else {
                // tall
                photo = BaseModel.CreateQuad(new Vector3f(-0.5f * (m_PhotoFrameSize * aspect - m_FrameWidth), 0, -0.5f
                        * (m_PhotoFrameSize - m_FrameWidth)), new Vector3f(0.5f
                        * (m_PhotoFrameSize * aspect - m_FrameWidth), 0, -0.5f * (m_PhotoFrameSize - m_FrameWidth)),
                        new Vector3f(0.5f * (m_PhotoFrameSize * aspect - m_FrameWidth), 0, 0.5f
                                * (m_PhotoFrameSize - m_FrameWidth)), new Vector3f(-0.5f
                                * (m_PhotoFrameSize * aspect - m_FrameWidth), 0, 0.5f
                                * (m_PhotoFrameSize - m_FrameWidth)), uvScale, uvScale, new Vector3f(1,
                        1, 1));
            }
            // Plain photos are centred on the frame, lifted only in y.
            m_TmpVec0.set(0, 0.025f, 0);
        }
        photo.SetPosition(m_TmpVec0);

        photo.SetRotationFromEulerAngles(0.0f, 0.0f, 0.0f);

        photo.GetMaterialReference().m_Texture = image;
        photo.GetMaterialReference().m_bUseTexture = true;
        photo.GetMaterialReference().m_bUseVertexColors = false;
        photo.GetMaterialReference().m_bHasSpecular = false;
        photo.GetMaterialReference().m_bLit = false;
        photo.GetMaterialReference().SetShader(m_PictureShader);

        // Both parts share one transform in the CombinedModel, so moving or rotating the model
        // moves the photo and its frame together.
        BaseModel[] modelList = { photo, frame };
        return new CombinedModel(modelList);
    }

    /**
     * Updates the scene
     */
    protected void UpdateScene(double timeDelta) {

        // State transitions and spawning run before movement, so a picture spawned this frame is
        // already positioned by MovePicturesAndCamera.
        CheckPictureLoadedAndTimeElapsed(timeDelta);

        OpenGLhelper.checkGlError("After potentially adding more pictures", true, true);

        MovePicturesAndCamera(timeDelta);

        // Rewrites every corner's value as its original plus the world offset times 13/25 = 0.52.
        // A picture step of 0.2 in z therefore shifts the water texture by 0.104, so the water
        // appears to flow with the pictures.
        int k = 0;
        for (int i = 0; i < m_NumWaterWidthQuads * m_NumWaterHeightQuads * 2; i++) {
            for (int j = 0; j < 3; j++) {
                // Scroll the water mesh data with the world offset
                m_WaterVertexBuffer.put(i * 11 * 3 + 7 + j * 11, (float) (m_WaterOriVcoords[k] + m_WorldZoffset
                        * (m_WaterUVscale / (2.0f * m_WaterSize))));
                k++;
            }
        }
        // Wrap the offset once it has scrolled a full texture repeat
        if (m_WorldZoffset * (m_WaterUVscale / (2.0f * m_WaterSize)) > 1) {
            // When the scroll passes one full texture repeat, the offset loses 1 / 0.52, about
            // 1.923 world units. Because the texture repeats, the image is unchanged, and the
            // offset stays small.
            m_WorldZoffset -= 1.0f / (m_WaterUVscale / (2.0f * m_WaterSize));
        }

        // Advance the water animation
        m_WaterAnimTime += 1.0 * timeDelta;

        // Removal runs after movement so it tests this frame's positions; pictures that have
        // reached the camera plane are released.
        RemoveOldPictures(timeDelta);

        // Mirror the camera at the water plane
        Matrix4f ImageCameraM = m_Camera.GetObjectToWorldTransformReference();
        // Copying with row 1 negated flips every y component of the camera transform, including
        // its translation, mirroring the camera in the plane y=0. A camera at height 0.55 becomes
        // one at -0.55. This must follow MovePicturesAndCamera so the reflection matches this
        // frame's camera.
        Matrix4f WaterCameraM = m_ReflectionCamera.GetObjectToWorldTransformReference();

        WaterCameraM.m00 = ImageCameraM.m00;
        WaterCameraM.m01 = ImageCameraM.m01;
        WaterCameraM.m02 = ImageCameraM.m02;
        WaterCameraM.m03 = ImageCameraM.m03;

        WaterCameraM.m10 = -ImageCameraM.m10;
        WaterCameraM.m11 = -ImageCameraM.m11;
        WaterCameraM.m12 = -ImageCameraM.m12;
        WaterCameraM.m13 = -ImageCameraM.m13;

        WaterCameraM.m20 = ImageCameraM.m20;
        WaterCameraM.m21 = ImageCameraM.m21;
        WaterCameraM.m22 = ImageCameraM.m22;
        WaterCameraM.m23 = ImageCameraM.m23;

        WaterCameraM.m30 = ImageCameraM.m30;
        WaterCameraM.m31 = ImageCameraM.m31;
        WaterCameraM.m32 = ImageCameraM.m32;
        WaterCameraM.m33 = ImageCameraM.m33;
    }

    /**
     * Renders the scene
     */
    @Override
    protected void RenderScene(double timeDelta) {
        synchronized (this) {
            
            // A restore saved from another thread is applied here on the render thread under the
            // lock, before UpdateScene can request the next picture from the playlist.
            if (m_PendingRestoreBundle != null) {
                ReallyRestoreSavedInstanceState(m_PendingRestoreBundle);
                m_PendingRestoreBundle = null;
            }
            
            UpdateScene(timeDelta);
            OpenGLhelper.checkGlError("Startframe", true, true);

            // The reflection texture must be complete before the main pass draws the water that
            // samples it.
            RenderReflectionBuffer();

            // Recording also needs the scene in an offscreen buffer, so the buffer is created on
            // demand even when the render size equals the screen size.
            if (m_bRenderToSmallerSurface || m_bRecordToMovie) {
                if (m_MainBackBuffer == null) {
                    m_MainBackBuffer = new FrameBuffer();
                    m_MainBackBuffer.Init(m_RenderWidth, m_RenderHeight, true, true, m_b16BitsRenderer);
                    OpenGLhelper.checkGlError("Init framebuffer", true, true);
                }
                m_MainBackBuffer.StartRenderingToMe();
                OpenGLhelper.checkGlError("After setting main framebuffer as target", true, true);
            }

            OpenGLhelper.checkGlError("Before setting Viewport", true, true);
            GLES20.glViewport(0, 0, m_RenderWidth, m_RenderHeight);

            // glGetError reports the first pending error flag; on out-of-memory the frame is
            // abandoned rather than drawn into an invalid viewport.
            if (GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY) {
                Log.d("Slideshow5000", String.format(
                        "(instance %d):VisualiserViewOGLRenderer: glViewport ran out of memory, skipping rest of rendering", m_MyInstance));
            } else {

                OpenGLhelper.checkGlError("After setting Viewport 2", true, true);

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                OpenGLhelper.checkGlError("After setting ClearColor", true, true);
                GLES20.glDepthMask(true);
                OpenGLhelper.checkGlError("After setting Depth Mask", true, true);

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                if (GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY) {
                    Log.d("Slideshow5000", String.format(
                            "(instance %d):VisualiserViewOGLRenderer: glClear ran out of memory, skipping rest of rendering", m_MyInstance));
                } else {
                    OpenGLhelper.checkGlError("After clearing viewport", true, true);

                    GLES20.glCullFace(GLES20.GL_BACK);
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                    OpenGLhelper.checkGlError("After enabling culling", true, true);

                    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                    OpenGLhelper.checkGlError("After enabling depth test", true, true);

                    // Centring the skybox on the camera keeps its 2-unit cube around the viewer
                    // wherever the camera swerves.
                    m_Camera.GetPosition(camPos);
                    m_SkyBox.SetPosition(camPos);

                    // Pictures use the vignette shaders in the main pass.
                    RenderAllPictures(m_Camera, true);

                    OpenGLhelper.checkGlError("After rendering pictures", true, true);

                    // The water program must be active before its uniforms are set, since
                    // glUniform writes to the current program.
                    GLES20.glUseProgram(m_WaterShader.get_program());
                    OpenGLhelper.checkGlError("Use m_WaterShader", true, true);

                    // Setup water animation time and reflection texture
                    GLES20.glUniform1f(GLES20.glGetUniformLocation(m_WaterShader.get_program(), "animTime"),
                            (float) m_WaterAnimTime);
                    OpenGLhelper.checkGlError("Setup animTime", true, true);

                    // The reflection is bound to unit 1, likely because the material binds the
                    // normals texture on unit 0, then unit 0 is made active again for later
                    // texture binds.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_ReflectionBuffer.GetTextureHandle());
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(m_WaterShader.get_program(), "iReflectionTexture"),
                            1);
                    OpenGLhelper.checkGlError("Setup iReflectionTexture", true, true);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

                    // Culling is off for the water grid so its triangles draw whatever their
                    // winding after the rotation.
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                    if (m_bRenderWater) {
                        m_WaterSurface.Render(m_Camera, m_Light, null);
                    }
                    GLES20.glEnable(GLES20.GL_CULL_FACE);

                    // Render the rest of the skybox
                    if (m_bRenderSkybox) {
                        // LEQUAL lets skybox fragments pass where their depth equals the stored
                        // value, which strict LESS would reject. LESS and culling are restored
                        // afterwards for the next pass.
                        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
                        GLES20.glDisable(GLES20.GL_CULL_FACE);
                        BaseModel[] modelList = m_SkyBox.GetModelListReference();
                        for (int j = 0; j < modelList.length; j++) {
                            // Materials are shared between passes, so the vignette shader must be
                            // reassigned here after the reflection pass set the plain one.
                            modelList[j].GetMaterialReference().SetShader(m_VignetteSkyBoxShader);
                        }
                        m_SkyBox.Render(m_Camera, m_Light, null);
                        GLES20.glEnable(GLES20.GL_CULL_FACE);
                        GLES20.glDepthFunc(GLES20.GL_LESS);
                    }

                    if (m_bRecordToMovie && m_bIsFree) {
                        m_RecordingHUDRenderer.RenderWatermark(m_RenderWidth, m_RenderHeight);
                        GLES20.glViewport(0, 0, m_RenderWidth, m_RenderHeight);
                    }

                    // The frame is recorded from the offscreen buffer before the blit; the next
                    // block then stops rendering to it again and copies it to the screen.
                    if (m_bRecordToMovie) {
                        // Turn off rendering to the main frame buffer so we can record it and blit it to the real
                        // backbuffer afterwards
                        m_MainBackBuffer.StopRenderingToMe();
                        RecordFrame(m_MainBackBuffer, timeDelta);
                    }

                    // The blit scales the render-size buffer to the full screen with depth and
                    // culling disabled.
                    if (m_bRenderToSmallerSurface || m_bRecordToMovie) {
                        // Turn off rendering to the main frame buffer, then blit it as a full screen quad to the real
                        // framebuffer
                        m_MainBackBuffer.StopRenderingToMe();
                        OpenGLhelper.checkGlError("After stopping rendering to surface", true, true);
                        RenderFrameBufferFullScreen(m_MainBackBuffer);
                        OpenGLhelper.checkGlError("After rendering surface", true, true);
                    }

                    if (m_bRecordToMovie) {
                        m_RecordingHUDRenderer.RenderRecordingHUD(timeDelta, m_RecordingTime, m_RealScreenWidth,
                                m_RealScreenHeight, m_RenderWidth, m_RenderHeight);
                    }

                    // The blit turns depth writes off, so they are re-enabled for the next frame's
                    // clears.
                    GLES20.glDepthMask(true);
                    OpenGLhelper.checkGlError("Endframe", true, true);
                } // end of check that we got a viewport to render to
            }
        }
    }

    /**
     * Draws pictures and skybox from the mirrored camera into the reflection buffer at its reduced
     * size, with the same out-of-memory bailouts as the main pass. Water is not drawn here, so the
     * reflection never contains itself.
     */
    protected void RenderReflectionBuffer() {
        OpenGLhelper.checkGlError("Start Rendering Reflection Buffer", true, true);
        m_ReflectionBuffer.StartRenderingToMe();
        OpenGLhelper.checkGlError("After setting reflectionbuffer as target", true, true);

        // The viewport must match the reflection buffer's size, not the screen's, or only part of
        // the buffer would be filled.
        GLES20.glViewport(0, 0, m_ReflectionBufferWidth, m_ReflectionBufferHeight);

        if (GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY) {
            Log.d("Slideshow5000", String.format(
                    "(instance %d):VisualiserViewOGLRenderer: reflection glViewport ran out of memory, skipping rest of rendering",
                    m_MyInstance));
        } else {

            OpenGLhelper.checkGlError("After setting reflection Viewport", true, true);

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            OpenGLhelper.checkGlError("After setting ClearColor", true, true);

            GLES20.glDepthMask(true);
            OpenGLhelper.checkGlError("After setting Depth Mask", true, true);

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            if (GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY) {
                Log.d("Slideshow5000", String.format(
                        "(instance %d):VisualiserViewOGLRenderer: reflection glClear ran out of memory, skipping rest of rendering",
                        m_MyInstance));
            } else {
                OpenGLhelper.checkGlError("reflection After clearing viewport", true, true);

                GLES20.glCullFace(GLES20.GL_BACK);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                OpenGLhelper.checkGlError("reflection After enabling culling", true, true);

                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                OpenGLhelper.checkGlError("reflection After enabling depth test", true, true);

                // The skybox is centred on the mirrored camera position for this pass, then
                // re-centred on the main camera in RenderScene.
                m_ReflectionCamera.GetPosition(camPos);
                m_SkyBox.SetPosition(camPos);

                // Plain shaders are used for the reflection; the vignette is applied only in the
                // main view.
                RenderAllPictures(m_ReflectionCamera, false);

                OpenGLhelper.checkGlError("reflection After rendering pictures", true, true);

                // Render the rest of the skybox
                if (m_bRenderSkybox) {
                    GLES20.glDepthFunc(GLES20.GL_LEQUAL);
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                    BaseModel[] modelList = m_SkyBox.GetModelListReference();
                    for (int j = 0; j < modelList.length; j++) {
                        modelList[j].GetMaterialReference().SetShader(m_SkyBoxShader);
                    }
                    m_SkyBox.Render(m_ReflectionCamera, m_Light, null);
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                    GLES20.glDepthFunc(GLES20.GL_LESS);
                }
            } // end of check that we got another viewport
        }

        // Restores the default framebuffer as the target before the main pass begins.
        m_ReflectionBuffer.StopRenderingToMe();
        OpenGLhelper.checkGlError("reflection After stopping rendering to surface", true, true);
    }

    /**
     * Sets picture and camera transforms for the current display state. While flying, a progress
     * value p = m_TimeFlying / m_TransitionTime from 0 to 1 drives the new picture's depth, the
     * camera's sideways swerve and its rotation. The previous picture moves in lockstep 9 units
     * closer. Its step in z also feeds the water scroll offset.
     */
    protected void MovePicturesAndCamera(double timeDelta) {
        // Update picture positions along the flight path and the camera
        // ----------------------------------------------------------------------------------------------------------------
        m_PicturesPerlinCoord += PictureNoiseTimeMultiplier * timeDelta;
        // A constant multiplier on all sway and rotation noise.
        float perlinReduction = 1.0f;

        // With nothing spawned, the camera is held at eye height, looking straight ahead.
        if (m_DisplayState == DisplayState.eWaitingForFirstPicture) {
            // no change in position nor orientation on purpose

            m_tmpPos.x = 0;
            m_tmpPos.y = m_CameraHeight;
            m_tmpPos.z = 0.0f;
            m_Camera.SetPosition(m_tmpPos);
            m_Camera.SetRotationFromEulerAngles(0.0f, 0.0f, 0.0f);
        } else if (m_DisplayState == DisplayState.eFlyingToNext) {
            // Example: with a 6-second transition, 3 seconds into the flight gives p = 0.5.
            double flyingProgress = m_TimeFlying / m_TransitionTime; // from 0 to 1.0 when flying

            // The reset happens only in the second half of a flight and only once the time exceeds
            // 1000, so the water never jumps while a picture is simply held.
            if (flyingProgress > 0.5) {
                // half way -> reset water anim time if it gets big
                if (m_WaterAnimTime > 1000) {
                    m_WaterAnimTime = 0;
                }
            }

            // Interpolates from the spawn depth toward the display depth with p squared, so the
            // picture starts slowly. At p = 0.5 the interpolation factor is 0.25.
            double pictureDepth = MathHelper.smootherLerp(m_PictureSpawnDepth, m_PictureDisplayDepth,
                    (float) Math.pow(flyingProgress, 2));

            m_tmpPos.x = 0;
            m_tmpPos.y = m_PictureHeight;
            m_tmpPos.z = (float) -pictureDepth;

            // Update pictures in flight toward the camera
            CombinedModel currentModel;

            // Find the current model and bring it towards the camera
            currentModel = m_PictureList.get(m_PictureList.size() - 1).m_Model;
            // The newest entry is the picture flying in. Its current z is read before it moves, so
            // the difference is exactly this frame's step.
            currentModel.GetPosition(m_TmpVec0);
            // The step toward the camera is positive while the picture approaches, so the offset,
            // and with it the water scroll, grows in step with the picture.
            float ZDifference = m_tmpPos.z - m_TmpVec0.z;
            m_WorldZoffset += ZDifference;

            // Noise inputs offset by 1, 7, 9 and 10 give independent-looking values for each axis
            // of sway and rotation.
            m_tmpPos.x = 0 + m_Perlin.noise1((float) m_PicturesPerlinCoord) * m_PicturesPerlinSwayRange
                    * perlinReduction;
            m_tmpPos.y = m_PictureHeight + m_Perlin.noise1((float) m_PicturesPerlinCoord + 10)
                    * m_PicturesPerlinSwayRange * perlinReduction;
            // A quarter turn about x stands the XZ-plane quad upright to face the camera; noise
            // adds a small wobble to each angle.
            currentModel.SetPosition(m_tmpPos);
            currentModel.SetRotationFromEulerAngles(
                    1.5707964f
                            + m_Perlin.noise1((float) m_PicturesPerlinCoord + 1) * m_PicturesPerlinRotateRange
                            * perlinReduction,
                    m_Perlin.noise1((float) m_PicturesPerlinCoord + 7) * m_PicturesPerlinRotateRange * perlinReduction,
                    m_Perlin.noise1((float) m_PicturesPerlinCoord + 9) * m_PicturesPerlinRotateRange * perlinReduction);

            // The camera swerves sideways along a bell curve in p, to the side given by
            // m_PassBySide, scaled by 0.65.
            m_tmpPos.x = m_PassBySide * MathHelper.NormalisedBell((float) Math.pow(flyingProgress, 1))
                    * m_CameraSidewaysMovementRange;
            m_tmpPos.y = m_CameraHeight;
            m_tmpPos.z = 0.0f;
            m_Camera.SetPosition(m_tmpPos);

            // First z rotation that works with pictures displayed towards the camera in a straight position
            double halfBellPower = 1.25;
            // Roll follows SmoothHalfSineSpecial of p to the power 1.25. Example at p = 0.5:
            // 0.5^1.25 is about 0.42, the curve gives about 0.48, and roll is about -0.084 times
            // the side sign.
            float rollAng = m_PassBySide * -SmoothHalfSineSpecial((float) Math.pow(flyingProgress, halfBellPower))
                    * m_CameraRollRange;

            // Second rotation, a bell shaped pitch while passing the pictures
            float pitchAng = -MathHelper.NormalisedBell((float) Math.pow(flyingProgress, halfBellPower))
                    * m_CameraPitchRange;

            // Third rotation, yaw following the same curve as the roll
            float yawAng = m_PassBySide * -SmoothHalfSineSpecial((float) Math.pow(flyingProgress, halfBellPower))
                    * m_CameraYawRange;

            // Pitch dips along the bell curve, and yaw follows the same curve as roll, scaled by
            // its own range.
            m_Camera.SetRotationFromEulerAngles(pitchAng, yawAng, rollAng);

            // fly the previous model backwards
            if (m_PictureList.size() > 1) {
                CombinedModel previousModel = m_PictureList.get(0).m_Model;
                float beyondCameraDistance = 9.0f; // distance to pass beyond the camera
                m_tmpPos.x = 0;
                m_tmpPos.y = m_PictureHeight;
                // Nine units closer than the incoming picture. At p = 0 the incoming depth is 10,
                // so the previous picture starts at z = -1 where it was shown. It crosses z = 0
                // once the incoming depth drops below 9, and RemoveOldPictures then drops it.
                m_tmpPos.z = (float) -pictureDepth + beyondCameraDistance;

                // The previous picture uses the same noise samples as the incoming one, so both
                // sway identically.
                m_tmpPos.x += 0 + m_Perlin.noise1((float) m_PicturesPerlinCoord) * m_PicturesPerlinSwayRange
                        * perlinReduction;
                m_tmpPos.y += 0 + m_Perlin.noise1((float) m_PicturesPerlinCoord + 10) * m_PicturesPerlinSwayRange
                        * perlinReduction;
                previousModel.SetPosition(m_tmpPos);
                previousModel.SetRotationFromEulerAngles(
                        1.5707964f
                                + 0.0f
                                + m_Perlin.noise1((float) m_PicturesPerlinCoord + 1) * m_PicturesPerlinRotateRange
                                * perlinReduction,
                        0.0f
                                + m_Perlin.noise1((float) m_PicturesPerlinCoord + 7) * m_PicturesPerlinRotateRange
                                * perlinReduction,
                        0.0f
                                + m_Perlin.noise1((float) m_PicturesPerlinCoord + 9) * m_PicturesPerlinRotateRange
                                * perlinReduction);
            }

        } else if (m_DisplayState == DisplayState.eShowingPicture) {
            // Make the picture bob up and down while it is displayed
            m_tmpPos.x = 0 + m_Perlin.noise1((float) m_PicturesPerlinCoord) * m_PicturesPerlinSwayRange
                    * perlinReduction;
            // While showing, the picture stays at display depth, and only the noise moves it.
            m_tmpPos.y = m_PictureHeight + m_Perlin.noise1((float) m_PicturesPerlinCoord + 10)
                    * m_PicturesPerlinSwayRange * perlinReduction;
            // Showing z is fixed at -1 with the camera reset upright, which matches the flight's
            // end state.
            m_tmpPos.z = -m_PictureDisplayDepth;

            CombinedModel currentModel = m_PictureList.get(m_PictureList.size() - 1).m_Model;
            currentModel.SetPosition(m_tmpPos);
            currentModel.SetRotationFromEulerAngles(
                    1.5707964f
                            + m_Perlin.noise1((float) m_PicturesPerlinCoord + 1) * m_PicturesPerlinRotateRange
                            * perlinReduction,
                    m_Perlin.noise1((float) m_PicturesPerlinCoord + 7) * m_PicturesPerlinRotateRange * perlinReduction,
                    m_Perlin.noise1((float) m_PicturesPerlinCoord + 9) * m_PicturesPerlinRotateRange * perlinReduction);

            m_tmpPos.x = 0;
            m_tmpPos.y = m_CameraHeight;
            m_tmpPos.z = 0.0f;
            m_Camera.SetPosition(m_tmpPos);
            m_Camera.SetRotationFromEulerAngles(0.0f, 0.0f, 0.0f);
        }

        // Move camera
        // ----------------------------------------------------------------------------------------------------------------
        m_Camera.GetPosition(m_tmpPos);
        m_Camera.SetPosition(m_tmpPos);
    }

    protected void RequestNextPictureLoad() {
        if (!m_bLoadRequested) {
            // The playlist returns the name of the file it started loading, or null; the name is
            // copied so later toasts and touch checks have it.
            String fileNameRef = m_PlayList.RequestBackgroundLoadNextImage(m_Context);
            if (fileNameRef != null) {
                m_LastRequestedFileToLoad = new String(fileNameRef);
            }

            // The flag is set even when no name came back, so CheckPictureLoadedAndTimeElapsed
            // then waits on isImageLoaded instead of requesting again.
            m_bLoadRequested = true;
        }
    }

    /**
     * Requests the next picture load if none is pending. When a requested picture has finished loading and it is time
     * for the next one, spawns it, starts loading the next one and starts a new flight. Also switches to showing the
     * picture once the flight time has elapsed.
     */
    protected void CheckPictureLoadedAndTimeElapsed(double timeDelta) {
        // Keeps one load outstanding at all times, so the next picture is usually ready when the
        // display time ends.
        if (!m_bLoadRequested) {
            RequestNextPictureLoad();
        }

        if (m_DisplayState == DisplayState.eWaitingForFirstPicture) {
            // Waits until a load is both requested and finished; consuming it clears the flag
            // before a new request is made.
            if (m_bLoadRequested && m_PlayList.isImageLoaded()) {
                m_bLoadRequested = false;
                // On failure a new load is requested and the state stays waiting, so the show
                // keeps trying until one picture spawns.
                if (!SpawnLoadedPicture()) {
                    RequestNextPictureLoad();
                } else {
                    RequestNextPictureLoad();
                    m_DisplayState = DisplayState.eFlyingToNext;
                    m_TimeFlying = 0.0;
                    // A random pass-by side for each flight, so the camera swerve alternates
                    // unpredictably.
                    if (m_Random.nextBoolean()) {
                        m_PassBySide = -1.0f;
                    } else {
                        m_PassBySide = 1.0f;
                    }
                }
            }
        } else if (m_DisplayState == DisplayState.eShowingPicture) {
            m_CurrentPictureShowingTime += timeDelta;
            // Once the display time is reached, the picture stays shown until the next load is
            // finished, however long that takes.
            if (m_CurrentPictureShowingTime >= m_PictureDisplayTime) {
                // Start fly sequence and request the next picture
                if (m_bLoadRequested && m_PlayList.isImageLoaded()) {
                    m_bLoadRequested = false;
                    if (!SpawnLoadedPicture()) {
                        // loading failed, try the next picture
                        RequestNextPictureLoad();
                    } else {
                        RequestNextPictureLoad();
                        m_DisplayState = DisplayState.eFlyingToNext;
                        m_TimeFlying = 0.0;
                        if (m_Random.nextBoolean()) {
                            m_PassBySide = -1.0f;
                        } else {
                            m_PassBySide = 1.0f;
                        }
                    }
                }
            }
        } else if (m_DisplayState == DisplayState.eFlyingToNext) {
            m_TimeFlying += timeDelta;
            // The end of a flight switches to showing and restarts the showing timer at zero.
            if (m_TimeFlying >= m_TransitionTime) {
                // start showing the picture
                m_DisplayState = DisplayState.eShowingPicture;
                m_CurrentPictureShowingTime = 0.0;

                // Wrap the perlin coordinate so it stays small
                if (m_PicturesPerlinCoord > 1000) {
                    m_PicturesPerlinCoord = 0;
                }
            }

        }
    }

    /**
     * Consumes the finished load. A null texture counts as a failed load and returns false, after
     * an optional toast. Otherwise it appends a new picture entry at spawn depth and returns true.
     * The caller has already cleared m_bLoadRequested.
     */
    private boolean SpawnLoadedPicture() {
        boolean bRet = false;
        // Retrieve the loaded picture
        Texture image = m_PlayList.GetNextLoadedImage();
        if (image == null) {
            // couldn't load this picture
            if (m_MainActivity != null && m_bReportLoadErrors) {
                m_MainActivity.RequestToast(String.format("Unable to load image '%s'", m_LastRequestedFileToLoad));
            }
        } else {
            // m_CurrentShowingFile is set before the model is built, so the file-name checks below
            // apply to the new picture.
            m_CurrentShowingFile = new String(m_LastRequestedFileToLoad);
            PictureListEntry entry = new PictureListEntry();
            entry.m_TimeShown = 0.0;

            CombinedModel newModel;
            // When the new file's name matches either literal checked by those methods, a
            // red-bordered non-polaroid frame is built instead of the preferred style.
            if (isBuyProShowing() || isVisualisatorShowing()) {
                newModel = CreatePictureModel(image, true, false);
            } else {
                newModel = CreatePictureModel(image, false, m_bPolaroids);
            }

            tmpVector.x = 0;
            tmpVector.y = m_PictureHeight;
            // New pictures start at z = -10, at eye height, stood upright by the same quarter turn
            // used while flying.
            tmpVector.z = -m_PictureSpawnDepth;
            newModel.SetPosition(tmpVector);
            newModel.SetRotationFromEulerAngles(1.5707964f, 0.0f, 0.0f);

            // Zero and null mark that the entry has no physics body.
            entry.m_BodyHandle = 0; // To indicate that we don't render any physics
            entry.m_PhysicsModel = null; // To indicate that we don't render any physics
            entry.m_Model = newModel;
            entry.m_PictureTexture = image;

            // Appending keeps the newest picture last, where MovePicturesAndCamera looks for it.
            m_PictureList.add(entry);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Draws every picture in list order with culling off, so quads show from either side, such as
     * the previous picture passing the camera. The vignette flag picks the main-pass or reflection
     * shader for each material.
     */
    protected void RenderAllPictures(Camera camera, boolean bUseVignetteShader) {

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        for (int i = 0; i < m_PictureList.size(); i++) {

            if (bUseVignetteShader) {
                BaseModel[] modelList = m_PictureList.get(i).m_Model.GetModelListReference();
                for (int j = 0; j < modelList.length; j++) {
                    modelList[j].GetMaterialReference().SetShader(m_VignettePictureShader);
                }
            } else {
                BaseModel[] modelList = m_PictureList.get(i).m_Model.GetModelListReference();
                for (int j = 0; j < modelList.length; j++) {
                    modelList[j].GetMaterialReference().SetShader(m_PictureShader);
                }
            }

            // The same models are drawn from both cameras; only the camera and the shader differ
            // between passes.
            m_PictureList.get(i).m_Model.Render(camera, m_Light, null);
        }
        GLES20.glEnable(GLES20.GL_CULL_FACE);
    }

    protected void RemoveOldPictures(double timeDelta) {
        // Remove any items that have travelled behind the camera
        // ----------------------------------------------------------------------------------------------------------------

        for (int i = 0; i < m_PictureList.size(); i++) {
            m_PictureList.get(i).m_Model.GetPosition(m_tmpPos);
            // Any picture at or beyond the camera plane z = 0 is removed.
            if (m_tmpPos.z >= 0) {
                RemovePicture(i);
            }
        }
    }

    protected void RemovePicture(int i) {
        PictureListEntry entry = m_PictureList.get(i);
        entry.m_BodyHandle = 0;
        entry.m_Model = null;
        entry.m_PhysicsModel = null;
        // Releases the GL texture handle before the entry is dropped, so each picture's texture is
        // released when the picture goes.
        entry.m_PictureTexture.ReleaseOpenGLHandle();
        m_PictureList.remove(i);
    }

    /**
     * Draws the reflection buffer over the whole screen with the blit shader, using the same quad
     * setup as RenderFrameBufferFullScreen.
     */
    protected void DEBUG_DisplayReflectionBuffer() {
        // DEBUG: Render the reflection framebuffer
        // ----------------------------------------------------------------------------------------------------------------
        GLES20.glViewport(0, 0, m_RealScreenWidth, m_RealScreenHeight);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        int _program = m_SimpleSurfaceBlitShader.get_program();

        // Do a manual full-screen quad draw
        GLES20.glUseProgram(_program);
        OpenGLhelper.checkGlError("useProgram", true, true);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        m_ReflectionBuffer.BindAsTexture();
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "texture1"),0);
        OpenGLhelper.checkGlError("glUniform1i", true, true);

        // each vertex holds 3 position floats followed by 2 texture coordinate floats
        ((Buffer) _qvb).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);

        // The buffer position is counted in floats (3 for texture coordinates), while the stride
        // is in bytes (20 for five floats); GL reads from the buffer's current position.
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(_program, "aPosition"), 3, GLES20.GL_FLOAT, false,
        TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(_program, "aPosition"));
        OpenGLhelper.checkGlError("vertex array", true, true);

        ((Buffer) _qvb).position(TRIANGLE_VERTICES_DATA_TEX_OFFSET);
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(_program, "textureCoord"), 2, GLES20.GL_FLOAT,
        false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(_program, "textureCoord"));
        OpenGLhelper.checkGlError("texture coords array", true, true);

        // Six indices draw the quad's two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, _quadi.length, GLES20.GL_UNSIGNED_SHORT, _qib);
        OpenGLhelper.checkGlError("drawElements", true, true);
    }

    @Override
    public void CloseAllNonOpenglAssets() {

        // Stops the preloader under the lock, so no frame can be using the playlist while it is
        // cleared.
        super.CloseAllNonOpenglAssets();

        synchronized (this) {
            if (m_PlayList != null) {
                m_PlayList.StopPreloaderThread();
                m_PlayList = null;
            }
        }// end of synchronised block
    }

    // We need to save the picture specific state here, everything else is independent.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        synchronized (this) {
            // If a restore arrived but was not yet applied, its index is saved again, with 0 as
            // the default, so a save in between does not lose it.
            if (m_PendingRestoreBundle != null) {
                // We got saved before we managed to restore, save the data we had passed to us
                savedInstanceState.putInt("currentFileIndex", m_PendingRestoreBundle.getInt("currentFileIndex", 0));
            } else {
                if (m_PlayList != null) {
                    // Nothing is written when no playlist exists.
                    savedInstanceState.putInt("currentFileIndex", m_PlayList.getCurrentFileId());
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The restore may arrive before the assets are initialised, so keep the bundle here and apply it in the
        // renderer.

        synchronized (this) {
            // Applied at the start of the next RenderScene under the same lock.
            m_PendingRestoreBundle = savedInstanceState;
        }
    }

    // Should not be called unless there is a valid playlist object
    @Override
    protected void ReallyRestoreSavedInstanceState(Bundle savedInstanceState) {
        super.ReallyRestoreSavedInstanceState(savedInstanceState);
        // Sets the playlist's position from the saved index, 0 when missing; the next picture
        // request then continues from there.
        m_PlayList.setCurrentFileId(savedInstanceState.getInt("currentFileIndex", 0));
    }

    @Override
    public void RefreshPlayList() {
        // Rebuilds the playlist without touching GL state, so it uses the cached m_MaxTextureSize
        // rather than querying the driver.
        super.RefreshPlayList();
        synchronized (this) {
            // make sure we don't try to restore a playlist after refreshing it manually
            m_PendingRestoreBundle = null;
            // a request made to the old playlist is dropped so the new one gets its own
            m_bLoadRequested = false;

            // The old preloader is stopped before the new playlist starts its own thread.
            if (m_PlayList != null) {
                m_PlayList.StopPreloaderThread();
            }

            // Create the playlist object here
            m_PlayList = PicturePlaylist.CreateFromCategorisedPlayList(m_Context,
                    ((SlideShowBaseApplication) m_Application).m_PlayList, m_b16BitsPictures, m_bShuffle, m_bPolaroids,
                    ((SlideShowBaseApplication) m_Application));
            // Uses the current render size and the texture size cached at the last surface change.
            m_PlayList.SetupScreenDependentProperties(m_RenderWidth, m_RenderHeight, m_MaxTextureSize);
            m_PlayList.StartPreloaderThread();
        }
    }

    public boolean isVisualisatorShowing() {
        synchronized (this) {
            // A plain string comparison on the current file name; null before any picture has
            // spawned.
            return (m_CurrentShowingFile != null && m_CurrentShowingFile.equals("visualisator")) ? true : false;
        }
    }

    public boolean isBuyProShowing() {
        synchronized (this) {
            return (m_CurrentShowingFile != null && m_CurrentShowingFile.equals("buypro")) ? true : false;
        }
    }

    /**
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        super.onTouch(v, ev);
        // Only touch-down is handled. When not recording and the current file matches one of the
        // two literals, the matching activity method runs and consumes the event. Otherwise the
        // activity menu is toggled. Other actions return false.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!m_bRecordToMovie) {
                if (isVisualisatorShowing()) {
                    m_MainActivity.BuyVisualisator5000();
                    return true;
                } else if (isBuyProShowing()) {
                    m_MainActivity.BuyPro();
                    return true;
                }
            }
            m_MainActivity.ToggleMenu();
            return true;
        }
        return false;
    }

    // Combine a half bell with a half sine for a cool roll effect
    protected float SmoothHalfSineSpecial(float lerpFactor) {
        // Joins three curve pieces. Input 0 to 0.25 takes the rising half of NormalisedBell, with
        // arguments 0 to 0.5. From 0.25 to 0.75 a shifted sine runs from 1 through 0 at 0.5 toward
        // -1. The last quarter is the negated falling half, with arguments 0.5 to 1. Inputs
        // outside 0 to 1 fall into the first or last branch.
        float retval = 0;
        // 0.00 to 0.25, first half of a bell
        if (lerpFactor < 0.25f) {
            retval = MathHelper.NormalisedBell(lerpFactor * 2.0f);
        }
        // Between 0.25 and 0.75, a phase shifted sine going from up to down
        else if (lerpFactor < 0.75f) {
            float alpha = lerpFactor - 0.25f;
            // The phase shift of half pi makes the sine start at its peak: alpha = 0 gives 1,
            // alpha = 0.25 gives 0, and alpha near 0.5 gives -1.
            retval = (float) Math.sin((float) ((float) (alpha * (2.0 * Math.PI)) + 0.5 * Math.PI));
        }
        // 0.75 to 1.00, a flipped bell shape
        else {
            retval = -MathHelper.NormalisedBell((lerpFactor - 0.75f) * 2.0f + 0.5f);
        }

        return retval;
    }

    /**
     * Tracks which of the two positions DEBUGtoggleWaterDisance last applied.
     */
    protected boolean m_WaterDistanceToggled = false;

    /**
     * Alternates the water between (0, -10, -50) and the origin under the lock; at the shifted
     * position the water no longer lies in the mirror plane the reflection camera uses.
     */
    public void DEBUGtoggleWaterDisance() {
        synchronized (this) {
            if (!m_WaterDistanceToggled) {
                m_WaterDistanceToggled = true;

                // Toggle the water position for debugging
                m_tmpPos.x = 0;
                m_tmpPos.y = -10;
                m_tmpPos.z = -50;
                m_WaterSurface.SetPosition(m_tmpPos);
            } else {
                m_WaterDistanceToggled = false;
                m_tmpPos.x = 0;
                m_tmpPos.y = 0;
                m_tmpPos.z = 0;
                m_WaterSurface.SetPosition(m_tmpPos);
            }
        }
    }

    /**
     * Stretches the given buffer over the whole real screen as a textured quad. Depth test, depth
     * writes and culling are disabled so the quad always covers the frame; RenderScene restores
     * depth writes afterwards.
     */
    protected void RenderFrameBufferFullScreen(FrameBuffer frameBuffer) {

        // Use the whole screen
        GLES20.glViewport(0, 0, m_RealScreenWidth, m_RealScreenHeight);
        // Disable the depth test
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        // Disable culling
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        int _program = m_SimpleSurfaceBlitShader.get_program();

        // Do a manual full-screen quad draw
        GLES20.glUseProgram(_program);
        OpenGLhelper.checkGlError("useProgram", true, true);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        frameBuffer.BindAsTexture();
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "texture1"), 0);
        OpenGLhelper.checkGlError("glUniform1i", true, true);

        // each vertex holds 3 position floats followed by 2 texture coordinate floats
        ((Buffer) _qvb).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);

        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(_program, "aPosition"), 3, GLES20.GL_FLOAT, false,
        TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(_program, "aPosition"));
        OpenGLhelper.checkGlError("vertex array", true, true);

        ((Buffer) _qvb).position(TRIANGLE_VERTICES_DATA_TEX_OFFSET);
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(_program, "textureCoord"), 2, GLES20.GL_FLOAT,
        false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(_program, "textureCoord"));
        OpenGLhelper.checkGlError("texture coords array", true, true);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, _quadi.length, GLES20.GL_UNSIGNED_SHORT, _qib);
        OpenGLhelper.checkGlError("drawElements", true, true);
    }

    /**
     * Same blit, but into a viewport of render size; RecordFrame uses it to draw onto the
     * recorder's surface.
     */
    protected void RenderFrameBufferAtRenderSize(FrameBuffer frameBuffer) {

        // Use smaller surface
        GLES20.glViewport(0, 0, m_RenderWidth, m_RenderHeight);
        // Disable the depth test
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        // Disable culling
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        int _program = m_SimpleSurfaceBlitShader.get_program();

        // Do a manual full-screen quad draw
        GLES20.glUseProgram(_program);
        OpenGLhelper.checkGlError("useProgram", true, true);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        frameBuffer.BindAsTexture();
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "texture1"),0);
        OpenGLhelper.checkGlError("glUniform1i", true, true);

        // each vertex holds 3 position floats followed by 2 texture coordinate floats
        ((Buffer) _qvb).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);

        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(_program, "aPosition"), 3, GLES20.GL_FLOAT, false,
        TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(_program, "aPosition"));
        OpenGLhelper.checkGlError("vertex array", true, true);

        ((Buffer) _qvb).position(TRIANGLE_VERTICES_DATA_TEX_OFFSET);
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(_program, "textureCoord"), 2, GLES20.GL_FLOAT,
        false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _qvb);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(_program, "textureCoord"));
        OpenGLhelper.checkGlError("texture coords array", true, true);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, _quadi.length, GLES20.GL_UNSIGNED_SHORT, _qib);
        OpenGLhelper.checkGlError("drawElements", true, true);
    }

    private void RecordFrame(FrameBuffer frameBuffer, double timeDelta) {
        // The recorder is a shared instance, and a frame is captured only while it reports
        // recording.
        GameRecorder recorder = GameRecorder.getInstance();

        if (recorder.isRecording()) {
            try {
                // record the frame
                saveRenderState();

                recorder.makeCurrent();
                RenderFrameBufferAtRenderSize(frameBuffer);

                // Make sure we leave the viewport in a sane state
                GLES20.glViewport(0, 0, m_RealScreenWidth, m_RealScreenHeight);

                // timeDelta is passed along with the swap.
                recorder.swapBuffers(timeDelta);

                restoreRenderState();
            } catch (RuntimeException e) {
                // Any runtime failure while recording is logged, reported to the user with a long
                // toast, and ends recording, so later frames skip this path.
                Log.i("Slideshow5000", String.format(
                        "(instance %d):VisualiserViewOGLRenderer: runtime exception during RecordFrame (%s)", m_MyInstance, e.getMessage()));
                m_MainActivity.RequestToastLong("An error occurred during recording! Please contact us at support@photoflight.example (see about box for a clickable link) for help");
                StopRecording();

            }

        }
    }

    /**
     * Sizes for the blit quad: four bytes per float and a 20-byte stride for five floats per
     * vertex. The offsets count floats because they set the FloatBuffer position, not a byte
     * offset.
     */
    private static final int FLOAT_SIZE_BYTES = 4;
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    private static final int TRIANGLE_VERTICES_DATA_TEX_OFFSET = 3;
}
