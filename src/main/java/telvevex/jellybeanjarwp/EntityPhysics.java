package telvevex.jellybeanjarwp;

import valrarix._engine30.Matrix4;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Thing;

import javax.vecmath.Matrix4f;
import javax.vecmath.Quat4f;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.World;

/**
 * A Thing that we add physics to using jBox2D
 */
public abstract class EntityPhysics extends Thing
{
	/**
	 * These scratch values are static and shared by every instance, so renderAdditions must not
	 * run on two threads at once.
	 */
	protected static final Matrix4f scratchMat = new Matrix4f();
	protected static final Quat4f scratchQuat1 = new Quat4f();
	protected static final Quat4f scratchQuat2 = new Quat4f();
	
	protected Body physicsBody = null;
	protected float angle = 0.f;
	protected final Matrix4 transform = new Matrix4();
	
	public float linearSpeedSquared = 0.f;
	
	/**
	 * Constructor. The angle is given in degrees.
	 */
	public EntityPhysics( float x, float y, float z, float angle )
	{
		origin.set( x, y, z );
		// Stored in radians because 57.295776 is 180 / pi, so 90 degrees becomes about 1.5708.
		this.angle = angle / 57.295776f;
		meshName = "plane_2x2";
		texName = "physics";
		shaderName = "simple";
		renderAdditions = new EntityPhysicsRenderAdditions();
	}
	
	/**
	 * Constructor that creates a physics object from a world. The angle is given in degrees.
	 */
	public EntityPhysics( World world, float x, float y, float z, float angle )
	{
		origin.set( x, y, z );
		this.angle = angle / 57.295776f;
		meshName = "plane_2x2";
		texName = "physics";
		shaderName = "simple";
		renderAdditions = new EntityPhysicsRenderAdditions();
		// Runs before any subclass constructor body, so an override cannot rely on its own
		// constructor arguments here.
		physicsBody = createPhysicsObject( world );
	}
	
	/**
	 * Abstract method that must be implemented to create the physics object from a world.
	 */
	protected abstract Body createPhysicsObject( World world );
	
	/**
	 * Render additions that build the model matrix from the physics position and angle.
	 */
	protected class EntityPhysicsRenderAdditions extends RenderAdditions
	{
		@Override
		public void renderAdditions( RenderManager renderManager, ShaderProgram shader )
		{			
			// rotate 90 degrees about X, then by the body angle about Z
			scratchQuat1.set( 0.7071f, 0.f, 0.f, 0.7071f );
			// A unit quaternion about Z uses the half-angle; the body angle is negated here.
			scratchQuat2.set( 0.f, 0.f, (float)Math.sin( angle * -0.5 ), (float)Math.cos( angle * -0.5 ) );
			// scratchQuat1 becomes the product q1 * q2.
			scratchQuat1.mul( scratchQuat2 );
			
			scratchMat.set( scratchQuat1 );
			
			// Each rotation column is scaled by its own axis, written column-major: 0-2, 4-6 and
			// 8-10 are the columns, and 12-14 hold the translation.
			transform._m[0] = scratchMat.m00 * scale.x;
			transform._m[1] = scratchMat.m10 * scale.x;
			transform._m[2] = scratchMat.m20 * scale.x;
			
			transform._m[4] = scratchMat.m01 * scale.y;
			transform._m[5] = scratchMat.m11 * scale.y;
			transform._m[6] = scratchMat.m21 * scale.y;
			
			transform._m[8] = scratchMat.m02 * scale.z;
			transform._m[9] = scratchMat.m12 * scale.z;
			transform._m[10] = scratchMat.m22 * scale.z;
			
			transform._m[12] = origin.x;
			transform._m[13] = origin.y;
			transform._m[14] = origin.z;
			
			renderManager.matModelSet( transform );
		}
	}
	
	@Override
	public void update( float timeDeltaSeconds )
	{
		super.update( timeDeltaSeconds );

		if ( physicsBody != null )
		{
			// Physics runs in the x/z plane: Box2D's y maps back to z, and height y is left
			// unchanged.
			origin.set( physicsBody.getPosition().x, origin.y, physicsBody.getPosition().y );
			angle = physicsBody.getAngle();
			linearSpeedSquared = physicsBody.getLinearVelocity().lengthSquared();
		}
	}
	
	@Override
	public void render( RenderManager renderManager )
	{
		super.render( renderManager );
	}
	
	/**
	 * Renders a shadow for this entity; does nothing by default.
	 */
	public void renderShadow( RenderManager renderManager )
	{
	}

	public void delete( World world )
	{
		world.destroyBody( physicsBody );
	}
}
