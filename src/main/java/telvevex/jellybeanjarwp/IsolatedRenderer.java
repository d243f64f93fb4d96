/*
 * Runs a live wallpaper scene in which jellybeans fall inside a jar simulated with JBox2D and are
 * drawn through the engine's render manager. The constructor loads the preferences, creates the
 * physics world and sizes the jar from the display. After that, sensor callbacks, touch input and
 * onDrawFrame all run under the instance lock and share the gravity vector, the entity lists and
 * the per-wall contact lists. Each frame refreshes time, assets, rotation and camera, then steps
 * physics (during which preSolve refills the wall contact lists that impulse handling later
 * reads), and finally draws the background, shadows and beans.
 */
package telvevex.jellybeanjarwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import valrarix._engine30.BaseRenderer;
import valrarix._engine30.Camera;
import valrarix._engine30.GL20;
import valrarix._engine30.GL20ConfigChooser;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.GlobalTime;
import valrarix._engine30.Mesh;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.TextureManager;
import valrarix._engine30.Utility;
import valrarix._engine30.Vector3;

import java.util.ArrayList;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.callbacks.DestructionListener;
import org.jbox2d.callbacks.QueryCallback;
import org.jbox2d.collision.AABB;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.MouseJoint;
import org.jbox2d.dynamics.joints.MouseJointDef;

public final class IsolatedRenderer extends BaseRenderer
    implements SharedPreferences.OnSharedPreferenceChangeListener, ContactListener
{
	// ---------- Static Members ----------

	public static final Vector3 SHADOW_DIR;
	/**
	 * Normalizes the light position (1, -1.5, 1), whose length is about 2.06, to roughly (0.485,
	 * -0.728, 0.485), then negates it, giving about (-0.485, 0.728, -0.485).
	 */
	static
	{
		Vector3 lightPos = new Vector3(1, -1.5f, 1);
		SHADOW_DIR = new Vector3(lightPos);
		SHADOW_DIR.normalize();
		Vector3.multiply(SHADOW_DIR, SHADOW_DIR, -1);
	}
	
	/**
	 * Holds the same normalized light vector without the negation, so it always points exactly
	 * opposite to SHADOW_DIR.
	 */
	public static final Vector3 LIGHT_DIR_FROM_MODEL;
	static
	{
		Vector3 lightPos = new Vector3(1, -1.5f, 1);
		LIGHT_DIR_FROM_MODEL = new Vector3(lightPos);
		LIGHT_DIR_FROM_MODEL.normalize();
	}

	// ---------- Static Singleton ----------

	protected static IsolatedRenderer instance = null;

	public static void setInstance(IsolatedRenderer newInstance)
	{
		instance = newInstance;
	}

	/**
	 * The instance is static, so only the renderer last passed to setInstance is reachable, and
	 * reading it before any setInstance call throws.
	 */
	public static IsolatedRenderer getInstance()
	{
		if (instance == null)
		{
			throw new RuntimeException("Accessing IsolatedRenderer instance before it's created!");
		}

		return instance;
	}

	// ---------- Pause and resume ----------

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	// ---------- Rendering state ----------

	protected final GlobalTime _time = new GlobalTime();
	/**
	 * Holds a Surface.ROTATION_* value that onDrawFrame re-reads each frame, so sensor and touch
	 * handlers use the rotation from the most recent frame.
	 */
	protected int screenOrientation = 0;
	protected Camera camera = new Camera(1);

	/**
	 * cameraOffsetDesired takes the wallpaper x offset, and updateCamera eases cameraOffset toward
	 * it a fraction at a time.
	 */
	protected float cameraOffsetDesired = 0.0f;
	protected float cameraOffset = 0.0f;
	
	protected float cameraFOV = CAMERA_FOV_PORTRAIT;
	protected float cameraDistance = 0.0f;
	/**
	 * Only the starting value; resetWorld replaces it with half the jar height plus 10, which is
	 * the world z the camera centres on.
	 */
	protected float cameraZ = DEFAULT_CAMERA_Z;
	
	/**
	 * precacheAssets sets these from the loaded background textures and keeps them above zero,
	 * because drawBackground divides by them.
	 */
	protected float backgroundImageLandscapeRatio = 1.0f;
	protected float backgroundImagePortraitRatio = 1.0f;

	// ---------- Preferences ----------------
	
	protected String pref_jbcolors = "";
	/**
	 * Declared before the gravity vector so that vector's initializer starts at (0, -50); the
	 * preference loader then overwrites this with the configured magnitude.
	 */
	protected float pref_gravity = 50.0f;
	protected String pref_background = "";

	// ---------- Jellybean state -------
	
	protected float lastJellybeanTime = 0.0f;
	protected float lastJellybeanTouchTime = 0.0f;
	protected float lastJellybeanImpulseTime = 0.0f;
	protected float lastJellybeanShakeTime = 0.0f;
	protected int lastJellybeanShakeQuadrant = 0;
	protected int jellybeanShakeCount = 0;
	
	// ---------- Physics Variables ----------

	protected float physicsBoxWidth = BASE_PHYSICS_BOX_WIDTH;
	protected float physicsBoxHeight = BASE_PHYSICS_BOX_HEIGHT;
	protected World m_world;

	// Current gravity in physics space
	private Vec2 gravityVector = new Vec2(0.0f, pref_gravity * -1.0f);

	private DestructionListener destructionListener = null;
	private Body groundBody = null;
	/**
	 * At most one drag joint exists at a time; null means no drag is active, and ACTION_DOWN grabs
	 * only while it is null.
	 */
	private MouseJoint touchJoint = null;
	private final AABB queryAABB = new AABB();
	private final TouchQueryCallback touchQueryCallback = new TouchQueryCallback();
	/**
	 * Holds the four walls and every live jellybean. The delete list is passed to
	 * EntityJellybean.delete, and updatePhysics removes whatever it holds from the entity list
	 * after the step, then clears it.
	 */
	private ArrayList<EntityPhysics> physicsEntities = new ArrayList<EntityPhysics>();
	private ArrayList<EntityPhysics> physicsEntitiesToDelete = new ArrayList<EntityPhysics>();
	
	/**
	 * Jellybean bodies touching each wall, cleared before every physics step and refilled by
	 * preSolve during it; onAccelerationImpulseChanged pushes the beans in these lists.
	 */
	private ArrayList<Body> wallLeftContactJellyBeans = new ArrayList<Body>();
	private ArrayList<Body> wallTopContactJellyBeans = new ArrayList<Body>();
	private ArrayList<Body> wallRightContactJellyBeans = new ArrayList<Body>();
	private ArrayList<Body> wallBottomContactJellyBeans = new ArrayList<Body>();

	// ---------- Debug ----------------

	boolean logging = true;

	/**
	 * Preferences are read before the world is built so the initial world gravity already uses the
	 * configured magnitude.
	 */
	public IsolatedRenderer(Context context)
	{
		super(context);

		// Get the display to size the physics world
		WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();

		
		// Initialize preferences
		SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", 0);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// The listener ignores the key and reloads every value, so passing an empty key here loads
		// all preferences once at startup.
		onSharedPreferenceChanged(prefs, "");
		
		// Initialize Physics Engine
		Vec2 gravity = new Vec2(0.0f, pref_gravity * -1.0f);

		// The second argument lets bodies sleep, which is why the handlers below call setAwake
		// whenever gravity flips or an impulse is applied.
		m_world = new World(gravity, true);
		m_world.setContactListener(this);
		// Continuous collision keeps fast-moving beans from passing through the thin walls between
		// steps.
		m_world.setContinuousPhysics(true);

		destructionListener = new DestructionListener()
		{
			public void sayGoodbye(Fixture fixture)
			{
				// NOT Implemented
			}

			public void sayGoodbye(Joint joint)
			{
				// Joints destroyed implicitly, for example when resetWorld destroys the dragged
				// body, are reported here, so touchJoint never keeps pointing at a dead joint.
				if (joint == touchJoint)
				{
					touchJoint = null;
				}
			}
		};
		m_world.setDestructionListener(destructionListener);

		// Initialize ground body
		BodyDef bodyDef = new BodyDef();
		// Default BodyDef gives a static body with no fixtures; it serves only as the fixed bodyA
		// of the touch joint, and resetWorld never destroys it.
		groundBody = m_world.createBody(bodyDef);

		int appWidth = display.getWidth();
		int appHeight = display.getHeight();
		
		// make sure landscape and portrait have the same physics space size
		if (appWidth >= appHeight)
		{
			// Swaps the sides so resetWorld always receives the shorter side as width. A 1280x720
			// landscape display becomes resetWorld(720, 1280), giving the same 40 x 71.1 jar as
			// the portrait case.
			resetWorld(m_world, appHeight, appWidth);
		}
		else
		{
			resetWorld(m_world, appWidth, appHeight);
		}
	}

	/**
	 * Reloads all three preferences whatever key changed, then flags an asset reload that the next
	 * frame performs on the rendering thread.
	 */
	public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		Resources res = context.getResources();
		
		reloadAssets = true;
		
		String jbColorsDefault = res.getString(R.string.pref_jbcolor_default);
		pref_jbcolors = prefs.getString("pref_jbcolor", jbColorsDefault);
		// An empty stored value falls back to the resource default, as does a missing key.
		if (pref_jbcolors.equals(""))
		{
			pref_jbcolors = jbColorsDefault;
		}
		
		String gravityValue = prefs.getString("pref_gravity", String.valueOf(WallpaperSettings.DEFAULT_GRAVITY));
		// The stored value is scaled into physics units; for example "10" gives 10 * 5 + 0 = 50.
		pref_gravity = Float.parseFloat(gravityValue) * GRAVITY_MULTIPLIER + GRAVITY_OFFSET;
		
		// Keeps the current gravity direction from the sensors and changes only its length to the
		// new magnitude.
		gravityVector.normalize();
		gravityVector.mulLocal(pref_gravity);
		
		String backgroundDefault = res.getString(R.string.pref_background_default);
		pref_background = prefs.getString("pref_background", backgroundDefault);
		if (pref_background.equals(""))
		{
			pref_background = backgroundDefault;
		}
	}

	@Override
	public void onDestroy()
	{
		// Make sure we unsubscribe from the preferences
		SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", 0);
		// Uses the same preference file name as the constructor so the same listener registration
		// is removed.
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset)
	{
		super.onOffsetsChanged(xOffset, yOffset);

		cameraOffsetDesired = xOffset;
	}

	/**
	 * Maps the accelerometer data onto the physics gravity for the current
	 * screen orientation. Turning the device face down dumps the jellybeans.
	 */
	public synchronized void onGravityChanged(Vector3 accData)
	{
		// A z reading below -8 (device turned face down) calls delete on every jellybean with zero
		// velocity arguments, on each callback while that holds.
		if (accData.z < DUMP_JELLYBEANS_MAGNITUDE)
		{
			physicsEntitiesToDelete.clear();
			for (EntityPhysics ep : physicsEntities)
			{
				if (ep instanceof EntityJellybean)
				{
					((EntityJellybean)ep).delete(physicsEntitiesToDelete, 0, cameraZ, 0, 0);
				}
			}
		}
		// last gravity vector for comparison
		float preGravityX = gravityVector.x;
		// Saves the previous components so a sign flip on either axis can be detected after
		// remapping.
		float preGravityY = gravityVector.y;

		boolean isLandscape = isLandscape();

		// Maps device axes into physics axes. ROTATION_90 and ROTATION_270 share one mapping, and
		// ROTATION_0 and ROTATION_180 share the other, each split by landscape or portrait. For
		// example, portrait at ROTATION_0 with accData (0, 9.8) gives (0, -9.8), which is straight
		// down.
		switch (screenOrientation)
		{
		case Surface.ROTATION_90:
			if (isLandscape)
				gravityVector.set(accData.x * -1.0f, accData.y * -1.0f);
			else
				gravityVector.set(accData.y * -1.0f, accData.x);
			break;

		case Surface.ROTATION_180:
			if (isLandscape)
				gravityVector.set(accData.y * -1.0f, accData.x);
			else
				gravityVector.set(accData.x * -1.0f, accData.y * -1.0f);

			break;

		case Surface.ROTATION_270:
			if (isLandscape)
				gravityVector.set(accData.x * -1.0f, accData.y * -1.0f);
			else
				gravityVector.set(accData.y * -1.0f, accData.x);
			break;

		case Surface.ROTATION_0:
		default:
			if (isLandscape)
				gravityVector.set(accData.y * -1.0f, accData.x);
			else
				gravityVector.set(accData.x * -1.0f, accData.y * -1.0f);
			break;
		}
		// Only the direction comes from the sensor; the length is always pref_gravity, so (0,
		// -9.8) becomes (0, -50) at the default magnitude.
		gravityVector.normalize();
		gravityVector.mulLocal(pref_gravity);

		// check for turnover states and wake all physics entities
		if ((preGravityX > 0 && gravityVector.x < 0) || (preGravityX < 0 && gravityVector.x > 0) || (preGravityY > 0 && gravityVector.y < 0) || (preGravityY < 0 && gravityVector.y > 0))
		{
			// A component that changes sign wakes every jellybean, because sleeping bodies would
			// not react to the new gravity. A change to or from exactly zero does not count as a
			// flip.
			for (EntityPhysics ep : physicsEntities)
			{
				if (ep instanceof EntityJellybean)
				{
					((EntityJellybean)ep).setAwake();
				}
			}
		}
	}
	
	/**
	 * Does two independent things: pushes beans away from the walls they touch, and counts
	 * back-and-forth shakes to dump the jar. The push is rate-limited to one per 0.5 and requires
	 * x² + y² > 20; for example (3, 4) gives 25 and passes, while (3, 3) gives 18 and does not.
	 */
	public synchronized void onAccelerationImpulseChanged(Vector3 accImpulse)
	{
		if (_time.sTimeElapsed - lastJellybeanImpulseTime > TIME_BETWEEN_JELLYBEAN_IMPULSES)
		{
			if ((accImpulse.x * accImpulse.x) + (accImpulse.y * accImpulse.y) > 20.0f)
			{
				
				boolean isLandscape = isLandscape();
				boolean gotImpulse = false;
				float holder = 0;

				// Acceleration corrections before directional impulse
				switch(screenOrientation)
				{
				// Where applied, the rotation turns (x, y) into (y, -x) inside the caller's own
				// vector, so (2, 5) becomes (5, -2). The shake check below then sees the rotated
				// values too.
				case Surface.ROTATION_90:
					if (!isLandscape)
					{
						holder = accImpulse.y;
						accImpulse.y = -1.0f * accImpulse.x;
						accImpulse.x = holder;
					}
					break;
				case Surface.ROTATION_180:
					if (isLandscape)
					{
						holder = accImpulse.y;
						accImpulse.y = -1.0f * accImpulse.x;
						accImpulse.x = holder;
					}					
					break;
				case Surface.ROTATION_270:
					if (!isLandscape)
					{
						holder = accImpulse.y;
						accImpulse.y = -1.0f * accImpulse.x;
						accImpulse.x = holder;
					}
					break;
				case Surface.ROTATION_0:
				default:
					if (isLandscape)
					{
						holder = accImpulse.y;
						accImpulse.y = -1.0f * accImpulse.x;
						accImpulse.x = holder;
					}
					break;
				}
				
				// A negative x pushes beans touching the right wall further left; for example x =
				// -3 adds -15 to their x velocity. At most one wall per axis is pushed on each
				// call.
				if (accImpulse.x < 0.0f)
				{
					for (Body b : wallRightContactJellyBeans)
					{
						Vec2 velocity = b.getLinearVelocity();
						velocity.x += accImpulse.x * IMPULSE_SPEED;
						b.setLinearVelocity(velocity);
					}
					gotImpulse = true;
				}
				else if (accImpulse.x > 0.0f)
				{
					for (Body b : wallLeftContactJellyBeans)
					{
						Vec2 velocity = b.getLinearVelocity();
						velocity.x += accImpulse.x * IMPULSE_SPEED;
						b.setLinearVelocity(velocity);
					}
					gotImpulse = true;
				}
				
				if (accImpulse.y < 0.0f)
				{
					for (Body b : wallTopContactJellyBeans)
					{
						Vec2 velocity = b.getLinearVelocity();
						velocity.y += accImpulse.y * IMPULSE_SPEED;
						b.setLinearVelocity(velocity);
					}
					gotImpulse = true;
				}
				else if (accImpulse.y > 0.0f)
				{
					for (Body b : wallBottomContactJellyBeans)
					{
						Vec2 velocity = b.getLinearVelocity();
						velocity.y += accImpulse.y * IMPULSE_SPEED;
						b.setLinearVelocity(velocity);
					}
					gotImpulse = true;
				}
				
				// Impulsed bodies are changed by velocity directly, and every bean is woken so
				// sleeping neighbours respond to the collisions that follow.
				if (gotImpulse)
				{
					for (EntityPhysics ep : physicsEntities)
					{
						if (ep instanceof EntityJellybean)
						{
							((EntityJellybean)ep).setAwake();
						}
					}
				}
				
				lastJellybeanImpulseTime = _time.sTimeElapsed;
			}
		}
		
		// A shake counts once 0.15 has passed since the last counted one and either component
		// exceeds 4 in magnitude. Three quadrant changes dump the jar, and updatePhysics resets
		// the count after 0.55 of quiet. For example, (5, 1), (-5, 1), (5, 1) give quadrants 1, 4
		// and 1 for a count of 3.
		if (_time.sTimeElapsed - lastJellybeanShakeTime > DUMP_JELLYBEANS_SHAKE_DELAY)
		{
			if (Math.abs(accImpulse.x) > DUMP_JELLYBEANS_SHAKE_MAGNITUDE ||
					Math.abs(accImpulse.y) > DUMP_JELLYBEANS_SHAKE_MAGNITUDE)
			{
				// Zero counts as positive, so (0, -5) falls in quadrant 2. Quadrant 0 is only the
				// reset state, which makes the first shake always count.
				int quadrantIndex = 0;
				
				// Quadrant 1
				if (accImpulse.x >= 0.0f &&
					accImpulse.y >= 0.0f)
				{
					quadrantIndex = 1;
				}
				// Quadrant 2
				else if (accImpulse.x >= 0.0f &&
						accImpulse.y < 0.0f)
				{
					quadrantIndex = 2;
				}
				// Quadrant 3
				else if (accImpulse.x < 0.0f &&
						accImpulse.y < 0.0f)
				{
					quadrantIndex = 3;
				}
				// Quadrant 4
				else
				{
					quadrantIndex = 4;
				}
				
				// As long as we've switched to a different quadrant.
				if (quadrantIndex != lastJellybeanShakeQuadrant)
				{
					jellybeanShakeCount++;
					lastJellybeanShakeQuadrant = quadrantIndex;
					lastJellybeanShakeTime = _time.sTimeElapsed;
					
					// If we've shaken back and forth enough, destroy all the jellybeans!
					if (jellybeanShakeCount >= DUMP_JELLYBEANS_SHAKE_COUNT)
					{
						// Resets both counters so a dump needs three fresh quadrant changes before
						// it can happen again.
						jellybeanShakeCount = 0;
						lastJellybeanShakeQuadrant = 0;
						
						// Destroy all the jellybeans
						physicsEntitiesToDelete.clear();
						for (EntityPhysics ep : physicsEntities)
						{
							if (ep instanceof EntityJellybean)
							{
								((EntityJellybean)ep).delete(physicsEntitiesToDelete, 0, cameraZ, accImpulse.x, accImpulse.y);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Synchronized against the same lock as onDrawFrame() and the other
	 * rendering methods.
	 */
	public synchronized void onTouch(float xPos, float yPos, int touchType)
	{
		Vector3 pos = new Vector3();
		// Projects the normalized touch onto the bean plane at cameraDistance using d * n *
		// tan(fov / 2), where 57.2957763671875 converts degrees to radians. If n were 1 with a 45°
		// horizontal field and d = 80, x would be 80 * 0.414 ≈ 33.1.
		float x = Utility.normalizeTouchX(xPos, surfaceWidth());
		float y = Utility.normalizeTouchY(yPos, surfaceHeight());
		pos.x = cameraDistance * x * (float)Math.tan(0.5 * Camera.fovCircularToHorizontal(cameraFOV, surfaceAspectRatio()) / 57.2957763671875);
		pos.z = cameraDistance * y * (float)Math.tan(0.5 * Camera.fovCircularToVertical(cameraFOV, surfaceAspectRatio()) / 57.2957763671875);
		
		boolean isLandscape = isLandscape();
		float swap;
		
		// Map the touch position into physics space for the screen orientation
		switch(screenOrientation)
		{
		// Turns the screen-plane offset into physics x and world z, which is also physics y.
		// Portrait at 90 or 180 negates both axes, and landscape swaps them; cameraZ is added
		// because the camera is centred at that height.
		case Surface.ROTATION_90:
			if (!isLandscape)
			{
				pos.x *= -1.0f;
				pos.z *= -1.0f;
				pos.z += cameraZ;
			}
			else
			{
				swap = pos.x;
				pos.x = pos.z;
				pos.z = -1 * swap;
				pos.z += cameraZ;
			}
			break;
		case Surface.ROTATION_180:
			if (!isLandscape)
			{
				pos.x *= -1.0f;
				pos.z *= -1.0f;
				pos.z += cameraZ;
			}
			else
			{
				swap = pos.x;
				pos.x = -1.0f * pos.z;
				pos.z = swap + cameraZ;
			}
			break;
		case Surface.ROTATION_270:
			if (!isLandscape)
			{
				pos.z += cameraZ;
			}
			else
			{
				swap = pos.x;
				pos.x = -1.0f * pos.z;
				pos.z = swap + cameraZ;
			}
			break;
		case Surface.ROTATION_0:
		default:
			if (!isLandscape)
			{
				pos.z += cameraZ;
			}
			else
			{
				swap = pos.x;
				pos.x = pos.z;
				pos.z = -1 * swap;
				pos.z += cameraZ;
			}
			break;
		}

		// A new grab or spawn needs no drag in progress and at least 0.5 since the previous one.
		if (touchType == MotionEvent.ACTION_DOWN)
		{
			// A touch down starts dragging a physics object.
			// If nothing is under the touch, a jellybean is spawned instead.
			if (touchJoint == null && _time.sTimeElapsed - lastJellybeanTouchTime > TIME_BETWEEN_JELLYBEAN_TOUCHES)
			{
				// Tiny bounding box around the touch position
				queryAABB.lowerBound.set(pos.x - 0.001f, pos.z - 0.001f);
				queryAABB.upperBound.set(pos.x + 0.001f, pos.z + 0.001f);
				
				// Query physics objects in the bounding box
				touchQueryCallback.point.set(pos.x, pos.z);
				// Resetting the hit first keeps a fixture from an earlier query from being reused;
				// the broad-phase box query then hands candidates to reportFixture for an exact
				// point test.
				touchQueryCallback.fixture = null;
				m_world.queryAABB(touchQueryCallback, queryAABB);
				
				if (touchQueryCallback.fixture != null)
				{
					Body body = touchQueryCallback.fixture.getBody();
					MouseJointDef md = new MouseJointDef();
					md.bodyA = groundBody;
					md.bodyB = body;
					md.target.set(pos.x, pos.z);
					// Scaling the force limit by mass gives every dragged body the same maximum
					// acceleration, 1000 per unit mass.
					md.maxForce = 1000.0f * body.getMass();
					touchJoint = (MouseJoint)m_world.createJoint(md);
					// A sleeping body would ignore the new joint until woken.
					body.setAwake(true);
				}
				else
				{
					// Spawn a jellybean
					spawnJellybean(m_world, pos.x, pos.z);
				}
				
				// Stamped whether a body was grabbed or a bean spawned, so both actions share the
				// same rate limit.
				lastJellybeanTouchTime = _time.sTimeElapsed;
			}
		}
		else if (touchType == MotionEvent.ACTION_MOVE)
		{
			// Drag the physics object
			if (touchJoint != null)
			{
				touchJoint.setTarget(new Vec2(pos.x, pos.z));
			}
		}
		else if (touchType == MotionEvent.ACTION_UP)
		{
			if (touchJoint != null)
			{
				// Explicit destruction is not reported through the destruction listener, so the
				// reference is cleared here so that the next ACTION_DOWN can grab again.
				m_world.destroyJoint(touchJoint);
				touchJoint = null;
			}
		}
	}

	/**
	 * This is where the drawing happens! OpenGL ES calls are thread-local and
	 * reference the surface that is bound at the time of the call.
	 */
	public synchronized void onDrawFrame()
	{
		// Time must update first, because dt and all the rate limits below read it. Assets are
		// reloaded on this thread before anything is drawn.
		_time.updateTime();

		float dt = _time.sTimeDelta;

		checkReloadAssets();

		screenOrientation = Utility.getDisplayRotation(((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

		updateCamera(dt);
		updatePhysics(dt);

		// Clear the screen (color and depth buffers)
		GL20.gl.glClearColor(1.0f, 0.0f, 1.0f, 1.0f);
		// Clears colour and depth to magenta; the background quad is drawn over it next.
		GL20.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		drawBackground();
		drawPhysicsObjects();
	}

	protected void updateCamera(float dt)
	{
		// The offset closes a fraction dt * 1.75 of the remaining gap each frame; at dt = 1/30
		// that is about 5.8%.
		float lerpSpeed = dt * 1.75f;
		float crossX = (cameraOffsetDesired - cameraOffset) * lerpSpeed;
		boolean isLandscape = isLandscape();
		float cameraRangeX = CAMERA_RANGE_X;

		if (isLandscape)
		{
			cameraFOV = CAMERA_FOV_LANDSCAPE;
			cameraRangeX = CAMERA_RANGE_X_LANDSCAPE;
		}
		else
		{
			cameraFOV = CAMERA_FOV_PORTRAIT;
		}

		cameraOffset += crossX;
		// Maps the offset to (offset - 0.5) * range; with both range constants at 0 this is always
		// 0.
		float hackxPos = (cameraOffset * cameraRangeX) + (-0.5f * cameraRangeX);

		camera.setAspectRatio(surfaceAspectRatio());

		// The near plane is at 2 and the far plane at 500; the bean plane sits at y = 80 and the
		// background at y = 100.
		float front = 2.0f;
		float distanceMax = PHYSICS_OBJECT_DEPTH;

		camera.setLensPerspective(Camera.fovCircularToVertical(cameraFOV, surfaceAspectRatio()), front, 500.0f);

		// Half-extents of the jar. Choosing which extent and field of view to fit makes the whole
		// jar visible on the tighter axis.
		float scaleFactorX = 0.5f * physicsBoxWidth;
		float scaleFactorY = 0.5f * physicsBoxHeight;

		// Calculate camera distance based on the extents of the physics objects, if they are bigger than the
		// view can capture.
		if (!isLandscape())
		{
			if ((physicsBoxWidth / physicsBoxHeight) >= surfaceAspectRatio())
			{
				// The distance comes from d = half-extent / tan(fov / 2). With a half-height of
				// 35.56 and a 45° field, d ≈ 35.56 / 0.414 ≈ 85.8.
				cameraDistance = scaleFactorY / (float)Math.tan((0.5 * Camera.fovCircularToVertical(cameraFOV, surfaceAspectRatio())) / 57.2957763671875);
			}
			else
			{
				cameraDistance = scaleFactorX / (float)Math.tan((0.5 * Camera.fovCircularToHorizontal(cameraFOV, surfaceAspectRatio())) / 57.2957763671875);
			}
		}
		else
		{
			if ((physicsBoxWidth / physicsBoxHeight) <= 1.0f / surfaceAspectRatio())
			{
				cameraDistance = scaleFactorX / (float)Math.tan((0.5 * Camera.fovCircularToVertical(cameraFOV, surfaceAspectRatio())) / 57.2957763671875);
			}
			else
			{
				cameraDistance = scaleFactorY / (float)Math.tan((0.5 * Camera.fovCircularToHorizontal(cameraFOV, surfaceAspectRatio())) / 57.2957763671875);
			}
		}

		// The camera always sits at y = 80 - d, at the jar's height cameraZ, looking along +y
		// toward y = 100. Only the up vector changes, ±x in landscape and ±z in portrait, so the
		// picture turns with the device.
		switch (screenOrientation)
		{
		case Surface.ROTATION_90:
			if (isLandscape)
				camera.setPositionAndLook(hackxPos, distanceMax - cameraDistance, cameraZ, hackxPos, distanceMax + 20, cameraZ, 1.0f, 0.0f, 0.0f);
			else
				camera.setPositionAndLook(hackxPos, distanceMax - cameraDistance, cameraZ, hackxPos, distanceMax + 20, cameraZ, 0.0f, 0.0f, -1.0f);
			break;
		case Surface.ROTATION_180:
			if (isLandscape)
				camera.setPositionAndLook(hackxPos, distanceMax - cameraDistance, cameraZ, hackxPos, distanceMax + 20, cameraZ, -1.0f, 0.0f, 0.0f);
			else
				camera.setPositionAndLook(hackxPos, distanceMax - cameraDistance, cameraZ, hackxPos, distanceMax + 20, cameraZ, 0.0f, 0.0f, -1.0f);
			break;
		case Surface.ROTATION_270:
			if (isLandscape)
				camera.setPositionAndLook(hackxPos, distanceMax - cameraDistance, cameraZ, hackxPos, distanceMax + 20, cameraZ, -1f, 0.0f, 0.0f);
			else
				camera.setPositionAndLook(hackxPos, distanceMax - cameraDistance, cameraZ, hackxPos, distanceMax + 20, cameraZ, 0.0f, 0.0f, 1.0f);
			break;
		case Surface.ROTATION_0:
		default:
			if (isLandscape)
				camera.setPositionAndLook(hackxPos, distanceMax - cameraDistance, cameraZ, hackxPos, distanceMax + 20, cameraZ, 1.0f, 0.0f, 0.0f);
			else
				camera.setPositionAndLook(hackxPos, distanceMax - cameraDistance, cameraZ, hackxPos, distanceMax + 20, cameraZ, 0.0f, 0.0f, 1.0f);
			break;
		}

		rm.setCamera(camera);
	}
	
	protected void updatePhysics(float dt)
	{
		// Gravity is pushed into the world every step because the sensor handlers change only the
		// vector field.
		m_world.setGravity(gravityVector);
		
		// If no shake has been registered for a while, reset the shake state.
		if (_time.sTimeElapsed - lastJellybeanShakeTime > 0.55f)
		{
			jellybeanShakeCount = 0;
			lastJellybeanShakeQuadrant = 0;
		}
		
		// spawn some collidable entities at timed intervals
		if (_time.sTimeElapsed - lastJellybeanTime > TIME_BETWEEN_JELLYBEANS)
		{
			spawnJellybean(m_world);
			lastJellybeanTime = _time.sTimeElapsed;
		}
		
		// Reset contact lists.
		wallLeftContactJellyBeans.clear();
		wallTopContactJellyBeans.clear();
		wallRightContactJellyBeans.clear();
		wallBottomContactJellyBeans.clear();

		// Runs 8 velocity and 3 position iterations for this frame's dt.
		m_world.step(dt, 8, 3);

		// update entities
		for (EntityPhysics ep : physicsEntities)
		{
			ep.update(dt);
		}

		// remove entities marked for deletion
		for (EntityPhysics epdel : physicsEntitiesToDelete)
		{
			physicsEntities.remove(epdel);
		}
		physicsEntitiesToDelete.clear();	
	}

	protected void drawBackground()
	{
		ShaderProgram sp = rm.shaderManager.getProgram("simple");

		rm.bind(sp);

		// Disable blending
		GL20.gl.glDisable(GL20.GL_BLEND);

		// The texture is picked as pref_background plus a _landscape or _portrait suffix, matching
		// the names precacheAssets loads.
		Mesh m = rm.meshManager.getMeshByName("plane_16x16");

		// Get the aspect ratio of the image in question
		float imageRatio = backgroundImagePortraitRatio;

		if (isLandscape())
		{
			rm.texManager.bindTextureID(pref_background + "_landscape");
			imageRatio = backgroundImageLandscapeRatio;
		}
		else
		{
			rm.texManager.bindTextureID(pref_background + "_portrait");
		}

		rm.matModelIdentity();
		// Places the quad at depth 100, centred on the camera's x = 0 and height cameraZ, then
		// rotates it about y to match the device rotation.
		rm.matModelTranslate(0.0f, BACKGROUND_DEPTH, cameraZ);

		switch (screenOrientation)
		{
		case Surface.ROTATION_90:
			if (isLandscape())
				rm.matModelRotate(90.0f, 0.0f, 1.0f, 0.0f);
			else
				rm.matModelRotate(180.0f, 0.0f, 1.0f, 0.0f);

			break;

		case Surface.ROTATION_180:
			if (isLandscape())
				rm.matModelRotate(270.0f, 0.0f, 1.0f, 0.0f);
			else
				rm.matModelRotate(180.0f, 0.0f, 1.0f, 0.0f);

			break;

		case Surface.ROTATION_270:
			if (isLandscape())
				rm.matModelRotate(270.0f, 0.0f, 1.0f, 0.0f);

			break;
		case Surface.ROTATION_0:
		default:
			if (isLandscape())
			{
				rm.matModelRotate(90.0f, 0.0f, 1.0f, 0.0f);
			}
			break;
		}

		float scaleX = 0.0f;

		if (imageRatio <= surfaceAspectRatio())
		{
			// The background lies 20 + d from the camera (100 versus 80 - d), so this is the
			// half-size of the view at that depth, divided by 8.
			scaleX = (20.0f + cameraDistance) * (float)Math.tan(0.5 * Camera.fovCircularToHorizontal(cameraFOV, surfaceAspectRatio()) / 57.2957763671875) / 8.0f;
		}
		else
		{
			scaleX = (20.0f + cameraDistance) * (float)Math.tan(0.5 * Camera.fovCircularToVertical(cameraFOV, surfaceAspectRatio()) / 57.2957763671875) / 8.0f;
		}

		// When the image is no wider than the surface, the x scale equals the view half-width over
		// 8 and the other axes grow by 1 / ratio. Otherwise the y scale equals the view
		// half-height over 8 and x is ratio times that. Either way the image keeps its proportions
		// and covers the view.
		if (imageRatio <= surfaceAspectRatio())
		{
			scaleX /= imageRatio;
		}

		rm.matModelScale(imageRatio * scaleX, scaleX, scaleX);
		rm.bindTransforms();
		m.render(sp);
	}

	/**
	 * Two passes ensure every shadow is drawn before any bean, whatever order the list is in.
	 */
	protected void drawPhysicsObjects()
	{
		// Draw all shadows before the objects themselves.
		for (EntityPhysics ep : physicsEntities)
		{
			ep.renderShadow(rm);
		}
		
		for (EntityPhysics ep : physicsEntities)
		{
			ep.render(rm);
		}
	}

	/**
	 * Picks x uniformly across the jar minus a 5-unit margin on each side and y 10 above the jar's
	 * middle. With a 40 x 71.1 jar, x falls in ±15 and y is about 45.6.
	 */
	protected void spawnJellybean(World world)
	{
		spawnJellybean(world,
			(GlobalRand.floatRange(0.0f, 1.0f) * (physicsBoxWidth - 10.0f)) - ((physicsBoxWidth - 10.0f) * 0.5f),
			10.0f + (physicsBoxHeight * 0.5f));
	}
	
	/**
	 * The cap counts the four walls too, so at most 21 jellybeans exist at once.
	 */
	protected void spawnJellybean( World world, float xPos, float yPos)
	{
		if (physicsEntities.size() < MAX_PHYSICS_OBJECTS)
		{
			Vector3 v = new Vector3();
			domainRingArc.generate(v);
			// The colour preference is a comma-separated list of texture ids, and one entry is
			// picked at random.
			String[] colors = pref_jbcolors.split(",");
			String jellybeanTexId = colors[GlobalRand.intRange(0, colors.length)];
			
			// Clamps the spawn into the jar. With a width of 40, a touch at x = 20 spawns at 15,
			// and a y below 15 is raised to 15.
			if (xPos < (physicsBoxWidth - 10.0f) * -0.5f)
				xPos = (-0.5f) * (physicsBoxWidth - 10.0f);
			else if (xPos > (physicsBoxWidth - 10.0f) * 0.5f)
				xPos = 0.5f * (physicsBoxWidth - 10.0f);
			
			if (yPos < 15.0f)
				yPos = 15;
			else if (yPos > physicsBoxHeight + 5.0f)
				yPos = physicsBoxHeight + 5.0f;

			// Every bean is created at depth 80, the plane the camera frames, with a random
			// starting angle and a vector drawn from domainRingArc.
			EntityJellybean jb = new EntityJellybean(world,
				xPos,
				PHYSICS_OBJECT_DEPTH,
				yPos,
				GlobalRand.floatRange(0.0f, 360.0f),
				v,
				physicsBoxWidth,
				physicsBoxHeight,
				jellybeanTexId);
			
			// Sparkle is chosen from the texture id, so any id containing "sparkling" gets the
			// sparkle effect.
			jb.setSparkle(jellybeanTexId.contains("sparkling"));
			physicsEntities.add(jb);
		}
	}

	// ----- Implement the ContactListener ----- //
	
	public void beginContact(Contact contact)
	{
	}

	public void endContact(Contact contact)
	{
	}
	
	public void postSolve(Contact contact, ContactImpulse impulse)
	{
	}
	
	/**
	 * Runs inside the world step for each contact, but records only touching ones.
	 */
	public void preSolve(Contact contact, Manifold oldManifold)
	{
		if (!contact.isTouching())
			return;
		
		Body b1 = contact.getFixtureA().getBody();
		Body b2 = contact.getFixtureB().getBody();
		
		if (b1 == null || b2 == null)
			return;
		
		int b1Type = PHYSICS_OBJECT_TYPE_NONE, b2Type = PHYSICS_OBJECT_TYPE_NONE;
		
		// Unboxing null or casting a non-Integer throws. Whichever body fails, both types end up
		// NONE, so that contact adds nothing.
		try
		{
			b1Type = (Integer)b1.getUserData();
			b2Type = (Integer)b2.getUserData();
		}
		catch(Exception e)
		{
			// Missing or non-integer user data
			b1Type = PHYSICS_OBJECT_TYPE_NONE;
		}
		
		// Tries b1 as the wall and b2 as the bean, then the reverse, since fixture order within a
		// contact is not fixed.
		if (addToWallContactList(b1Type, b2Type, b2) == false)
		{
			addToWallContactList(b2Type, b1Type, b1);
		}
	}
	
	/**
	 * Returns true only when the bean was newly added. The contains check stops a bean with
	 * several contact points on one wall from being pushed twice, and non-wall types such as
	 * bean-on-bean fall through as false.
	 */
	protected boolean addToWallContactList(int entityTypeWall, int entityTypeJB, Body b)
	{
		boolean retValue = false;
		
		if (entityTypeJB == PHYSICS_OBJECT_TYPE_JELLYBEAN)
		{
			switch (entityTypeWall)
			{
			case PHYSICS_OBJECT_TYPE_WALL_LEFT:
				if (!wallLeftContactJellyBeans.contains(b))
				{
					wallLeftContactJellyBeans.add(b);
					retValue = true;
				}
				break;
			case PHYSICS_OBJECT_TYPE_WALL_TOP:
				if (!wallTopContactJellyBeans.contains(b))
				{
					wallTopContactJellyBeans.add(b);
					retValue = true;
				}
				break;
			case PHYSICS_OBJECT_TYPE_WALL_RIGHT:
				if (!wallRightContactJellyBeans.contains(b))
				{
					wallRightContactJellyBeans.add(b);
					retValue = true;
				}
				break;
			case PHYSICS_OBJECT_TYPE_WALL_BOTTOM:
				if (!wallBottomContactJellyBeans.contains(b))
				{
					wallBottomContactJellyBeans.add(b);
					retValue = true;
				}
				break;
			}
		}
		
		return retValue;
	}
	
	// ----- Physics Scale Constants ----- //

	protected static final float BASE_PHYSICS_BOX_WIDTH = 40.0f;
	protected static final float BASE_PHYSICS_BOX_HEIGHT = 65.0f;
	protected static final float GRAVITY_OFFSET = 0.0f;
	protected static final float GRAVITY_MULTIPLIER = 5.0f;
	protected static final float PHYSICS_OBJECT_DEPTH = 80.0f;
	protected static final float BACKGROUND_DEPTH = 100.0f;
	protected static final float IMPULSE_SPEED = 5.0f;
	/**
	 * Intervals are measured in GlobalTime.sTimeElapsed units.
	 */
	protected static final float TIME_BETWEEN_JELLYBEANS = 10.0f;
	protected static final float TIME_BETWEEN_JELLYBEAN_TOUCHES = 0.5f;
	protected static final float TIME_BETWEEN_JELLYBEAN_IMPULSES = 0.5f;
	protected static final float DUMP_JELLYBEANS_SHAKE_MAGNITUDE = 4.0f; // impulse needed to count as a shake
	protected static final float DUMP_JELLYBEANS_SHAKE_TIME = 0.4f;
	protected static final float DUMP_JELLYBEANS_SHAKE_DELAY = 0.15f; // time between each quadrant shake
	protected static final int DUMP_JELLYBEANS_SHAKE_COUNT = 3; // Number of shakes needed to dump the jellybeans
	/**
	 * The cap includes the four walls built by resetWorld.
	 */
	protected static final int MAX_PHYSICS_OBJECTS = 25;
	protected static final float CAMERA_FOV_PORTRAIT = 45.0f;
	protected static final float CAMERA_FOV_LANDSCAPE = 45.0f;
	protected static final float CAMERA_RANGE_X = 0.0f;
	protected static final float CAMERA_RANGE_X_LANDSCAPE = 0.0f;
	protected static final float DEFAULT_CAMERA_Z = 42.5f;
	/**
	 * Compared against the accelerometer z reading in onGravityChanged.
	 */
	protected static final float DUMP_JELLYBEANS_MAGNITUDE = -8.0f; // how far down does the accelerometer have to turn until the jellybeans are dumped
	
	/**
	 * Codes stored as Integer user data on bodies; preSolve reads them to sort bean contacts by
	 * wall.
	 */
	public static final int PHYSICS_OBJECT_TYPE_NONE = -1;
	public static final int PHYSICS_OBJECT_TYPE_WALL_LEFT = 0;
	public static final int PHYSICS_OBJECT_TYPE_WALL_TOP = 1;
	public static final int PHYSICS_OBJECT_TYPE_WALL_RIGHT = 2;
	public static final int PHYSICS_OBJECT_TYPE_WALL_BOTTOM = 3;
	public static final int PHYSICS_OBJECT_TYPE_JELLYBEAN = 4;

	// Generator for random jellybean directions
	private static GlobalRand.DomainRingArc domainRingArc;

	// ---------- Static Initializers ----------
	
	static
	{
		// Built once and shared by every instance; spawnJellybean draws each bean's vector from
		// it.
		domainRingArc = new GlobalRand.DomainRingArc(new Vector3(0,0,0), new Vector3(0, -1, 0), 1.0f, 1.0f, 0.0f, 360.0f);
	}

	/**
	 * Reads the next link before destroying the current body, because a destroyed body's link
	 * cannot be followed. Destroying bodies also fires sayGoodbye for any attached touch joint.
	 */
	protected void resetWorld(World world, int width, int height)
	{
		// Destroy all dynamic bodies, but leave ground
		Body currentBody = world.getBodyList();
		while (currentBody != null)
		{
			Body destroyBody = currentBody;
			
			currentBody = currentBody.getNext();
			
			if (destroyBody != groundBody)
			{
				world.destroyBody(destroyBody);
			}
		}

		physicsEntities.clear();

		// Calculate the size of the physics world
		if (width >= height)
		{
			// Fixes the shorter side at its base size and scales the other by the screen ratio. A
			// width of 720 and height of 1280 give 40 x 71.1, and cameraZ becomes 35.56 + 10 =
			// 45.56.
			physicsBoxHeight = BASE_PHYSICS_BOX_HEIGHT;
			physicsBoxWidth = BASE_PHYSICS_BOX_HEIGHT * width / height;
		}
		else
		{
			physicsBoxWidth = BASE_PHYSICS_BOX_WIDTH;
			physicsBoxHeight = BASE_PHYSICS_BOX_WIDTH * height / width;
		}
		
		cameraZ = (physicsBoxHeight * 0.5f) + 10.0f;
		
		// The floor sits at y 0 and the ceiling at jar height plus 20. The side walls sit 10
		// outside each edge, centred 10 above the middle, and each carries its wall type code for
		// preSolve.
		EntityGround eg = new EntityGround(world, 0, PHYSICS_OBJECT_DEPTH, 0, 0, physicsBoxWidth, PHYSICS_OBJECT_TYPE_WALL_BOTTOM);
		physicsEntities.add(eg);
		
		eg = new EntityGround(world, 0, PHYSICS_OBJECT_DEPTH, physicsBoxHeight + 20, 0, physicsBoxWidth, PHYSICS_OBJECT_TYPE_WALL_TOP);
		physicsEntities.add(eg);
		
		EntityJellybeanJarSide ejjs = new EntityJellybeanJarSide(world, -0.5f * physicsBoxWidth - 10, PHYSICS_OBJECT_DEPTH, 10 + 0.5f * physicsBoxHeight, 0, physicsBoxHeight, PHYSICS_OBJECT_TYPE_WALL_LEFT);
		physicsEntities.add(ejjs);
		
		ejjs = new EntityJellybeanJarSide(world, 0.5f * physicsBoxWidth + 10, PHYSICS_OBJECT_DEPTH, 10 + 0.5f * physicsBoxHeight, 0, physicsBoxHeight, PHYSICS_OBJECT_TYPE_WALL_RIGHT);
		physicsEntities.add(ejjs);
	}

	@Override
	protected GL20ConfigChooser createConfigChooser()
	{
		return new GL20ConfigChooser(false);
	}

	@Override
	public void onContextChanged()
	{
		super.onContextChanged();

		// Create global render states (these will never change inside this app)

		GL20.gl.glClearColor(0, 0, 0, 1);

		// Programs are created after every context change. "bean_sparkle" reuses the bean shaders
		// with SPARKLE defined.
		rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps");
		rm.shaderManager.createProgram("p_basic", "particle_basic_vs", "particle_basic_ps");
		rm.shaderManager.createProgram("tint", "simple_vs", "tint_ps");
		rm.shaderManager.createProgram("animblended", "animblended_vs", "simple_ps");
		rm.shaderManager.createProgram("dirtint", "directionaltint_vs", "directionaltint_ps");
		rm.shaderManager.createProgram("bean", "bean_vs", "bean_ps");
		rm.shaderManager.createProgram("bean_sparkle", "bean_vs", "bean_ps", "#define SPARKLE");
		
		// Flags a reload so the next frame also recreates textures and meshes for the new context.
		reloadAssets = true;
	}

	@Override
	public float getRenderFrequencyMax()
	{
		return 30;
	}

	private boolean reloadAssets = false;
	
	/**
	 * Unloads first so every texture and mesh is recreated, then loads everything on the rendering
	 * thread during a frame.
	 */
	private void checkReloadAssets()
	{
		if (reloadAssets)
		{
			rm.texManager.unload();
			rm.meshManager.unload();

			precacheAssets();

			reloadAssets = false;
		}
	}

	private void precacheAssets()
	{
		Resources res = context.getResources();
		rm.meshManager.createMeshFromFile("plane_16x16");
		rm.meshManager.createMeshFromFile("plane_2x2");
		rm.meshManager.createMeshFromFile("bean");

		rm.texManager.loadTextureFromPath("bg0_landscape", false, true);
		rm.texManager.loadTextureFromPath("bg0_portrait", false, true);
		rm.texManager.loadTextureFromPath("physics", false, true);
		rm.texManager.loadTextureFromPath("jb_shadow", false, true);
		rm.texManager.loadTextureFromPath("sparkle", false, false);

		// Every colour in the resource array is loaded, so any choice in the colour preference has
		// its texture ready.
		String[] jbColors = res.getStringArray(R.array.array_jbcolorsvalues);
		for(int i = 0; i < jbColors.length; ++i)
		{
			rm.texManager.loadTextureFromPath(jbColors[i], false, true);
		}

		// A missing texture or a non-positive ratio falls back to 1, so drawBackground never
		// divides by zero.
		TextureManager.TextureInfo ti = rm.texManager.getTextureInfo(pref_background + "_landscape");
		if (ti != null)
		{
			backgroundImageLandscapeRatio = ti.getOriginalRatio();
			if (backgroundImageLandscapeRatio <= 0)
			{
				backgroundImageLandscapeRatio = 1.0f;
			}
		}
		else
		{
			backgroundImageLandscapeRatio = 1.0f;
		}

		ti = rm.texManager.getTextureInfo(pref_background + "_portrait");
		if (ti != null)
		{
			backgroundImagePortraitRatio = ti.getOriginalRatio();
			if (backgroundImagePortraitRatio <= 0)
			{
				backgroundImagePortraitRatio = 1.0f;
			}
		}
		else
		{
			backgroundImagePortraitRatio = 1.0f;
		}	
	}

	/**
	 * Before each queryAABB the caller must set point and clear fixture; afterwards fixture holds
	 * the first dynamic fixture containing the point, or stays null.
	 */
	class TouchQueryCallback implements QueryCallback
	{
		public final Vec2 point = new Vec2();
		public Fixture fixture = null;
		
		public TouchQueryCallback()
		{
		}

		public boolean reportFixture(Fixture argFixture)
		{
			Body body = argFixture.getBody();
			// Static bodies such as the walls are skipped, so touching a wall spawns a bean
			// instead of grabbing it.
			if (body.getType() == BodyType.DYNAMIC)
			{
				boolean inside = argFixture.testPoint(point);
				if (inside)
				{
					// Returning false stops the query at the first hit.
					fixture = argFixture;
					// We are done
					return false;
				}
			}
			// Continue the query.
			return true;
		}
	}
}
