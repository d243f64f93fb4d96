/*
 * Creates an unrendered upright box-shaped JBox2D body for one wall of the jar, placed at the
 * entity's x/z origin and turned by its angle in radians. The inherited constructor's
 * createPhysicsObject yields null, so this constructor assigns the real body afterwards using the
 * side height and index.
 */
package telvevex.jellybeanjarwp;

import valrarix._engine30.RenderManager;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class EntityJellybeanJarSide extends EntityPhysics
{
	protected static final boolean DEBUG_VIEW = false;
	
	public EntityJellybeanJarSide( World world, float x, float y, float z, float angle, float sideHeight, int jarSideIndex )
	{
		super( world, x, y, z, angle );
		scale.set( 10f, 0.5f * sideHeight, 1f );
		physicsBody = createCustomPhysicsObject( world, sideHeight, jarSideIndex );
	}
	
	@Override
	protected Body createPhysicsObject( World world )
	{
		// we'll use createCustomPhysicsObject instead
		return null;
	}
	
	protected Body createCustomPhysicsObject( World world, float sideHeight, int jarSideIndex )
	{
		FixtureDef fd = new FixtureDef();
		PolygonShape sd = new PolygonShape();
		// These are half-extents, so a sideHeight of 40 gives a box 20 wide and 40 tall, centred
		// on the origin.
		sd.setAsBox( 10f, 0.5f * sideHeight );
		fd.shape = sd;
		
		// create and position the wall body
		BodyDef bd = new BodyDef();
		// The Box2D y axis maps to world z, matching how the base class update copies the position
		// back.
		bd.position = new Vec2( origin.x, origin.z );
		bd.angle = angle;
		bd.userData = jarSideIndex; // store identifier in user data
		
		Body body = world.createBody( bd );
		
		// create the fixture
		body.createFixture( fd );
		
		return body;
	}
	
	@Override
	public void render( RenderManager renderManager )
	{
		// we do not render this entity
	}
}
