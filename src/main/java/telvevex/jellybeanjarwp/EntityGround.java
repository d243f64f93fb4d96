/*
 * Creates an unrendered box-shaped JBox2D body for a ground piece, placed at the entity's x/z
 * origin and turned by its angle in radians. The inherited constructor first calls
 * createPhysicsObject, which yields null here, so this constructor then assigns the real body
 * using the width and index it needs.
 */
package telvevex.jellybeanjarwp;

import valrarix._engine30.RenderManager;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class EntityGround extends EntityPhysics
{
	protected static final boolean DEBUG_VIEW = false;
	
	public EntityGround( World world, float x, float y, float z, float angle, float width, int groundIndex )
	{
		super( world, x, y, z, angle );
		// Scale matches the box half-extents, so a width of 100 gives 110 by 10.
		scale.set( width + 10f, 10f, 1f );
		physicsBody = createCustomPhysicsObject( world, width, groundIndex );
	}
	
	@Override
	protected Body createPhysicsObject( World world )
	{
		// we'll use createCustomPhysicsObject instead
		return null;
	}
	
	protected Body createCustomPhysicsObject( World world, float groundWidth, int groundIndex )
	{
		FixtureDef fd = new FixtureDef();
		PolygonShape sd = new PolygonShape();
		sd.setAsBox( groundWidth + 10f, 10f );
		fd.shape = sd;
		
		// create and position the ground body
		BodyDef bd = new BodyDef();
		bd.position = new Vec2( origin.x, origin.z );
		bd.angle = angle;
		// Stored as userData so the body can be matched back to this ground piece.
		bd.userData = groundIndex; // store identifier in user data
		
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
