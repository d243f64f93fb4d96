/*
 * Moves one jellybean through three phases: a scripted drop from height 50 to its landing height
 * along a straight horizontal path, a resting phase where a JBox2D body of three circles in the
 * x-z plane moves it, and a leaving phase after delete where it either falls to a low height or
 * slides off past the box edges. update picks the phase from two fields: a non-null
 * pendingDeleteList means leaving, a non-null physicsBody means resting, and otherwise the bean is
 * entering. The constructor works backwards from the landing point to get the start point and
 * velocity, update creates the body on landing, and delete destroys it and later hands the bean to
 * the caller's list. The shadow's alpha follows the vertical progress of each phase, and the inner
 * render-addition classes build model matrices and uniforms from the shared origin, angle and
 * scale.
 */
package telvevex.jellybeanjarwp;

import valrarix._engine30.Camera;
import valrarix._engine30.GL20;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.Matrix4;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Thing;
import valrarix._engine30.Vector3;

import java.util.ArrayList;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class EntityJellybean extends EntityPhysics {
    
    /**
     * Every entry starts at this height; argY must be at least this, or the square root in the
     * constructor gets a negative argument.
     */
    protected static final float INITIAL_HEIGHT = 50.0f;
    protected static final float SCALE = 1.5f;
    protected static final float SHADOW_OFFSET = 2.0f;
    /**
     * These static scratch objects are shared by every instance and are written only by the debug
     * render additions, so overlapping use would overwrite each other's values.
     */
    protected static final Vector3 scratchVector = new Vector3();
    protected static final Matrix4 m = new Matrix4();
    protected static final Matrix4 m2 = new Matrix4();
    /**
     * Horizontal velocity in units per second, used while entering and leaving; every set call
     * keeps its y at 0.
     */
    protected final Vector3 velocity = new Vector3();
    /**
     * Holds the landing point during entry; delete rewrites it as the exit target.
     */
    protected final Vector3 finalPosition = new Vector3();
    protected static final float ENTER_GRAVITY = 100.0f;
    protected static final float LEAVE_GRAVITY = 100.0f;
    /**
     * In update this only selects the branch, nonzero for falling and zero for sliding; the fall
     * itself always accelerates by LEAVE_GRAVITY.
     */
    protected float leaveGravity = LEAVE_GRAVITY;
    protected static final float LEAVE_SPEED = 50.0f;
    protected static final float FINAL_HEIGHT = -10.0f;
    protected static final float CENTER_OFFSET = 2.0f;
    /**
     * Vertical speed carried between frames, so each step's distance includes the speed already
     * gained; delete resets it to 0.
     */
    protected float lastYSpeed = 0.0f;
    /**
     * Height at the start of the current phase, the zero point of the shadow-alpha fraction.
     */
    protected float initialYPos = 0.0f;
    protected float currentTime = 0.0f;
    protected final World world;
    protected final float physicsBoxWidth;
    protected final float physicsBoxHeight;
    /**
     * Stays null until delete; once set, update runs the leaving branch and adds the bean here
     * after it has left.
     */
    protected ArrayList<EntityPhysics> pendingDeleteList = null;
    protected EntityJellybeanRenderAdditions entityJellybeanRenderAdditions = new EntityJellybeanRenderAdditions();
    protected EntityJellybeanShadowRenderAdditions entityJellybeanShadowRenderAdditions = new EntityJellybeanShadowRenderAdditions();
    protected EntityJellybeanDebug1RenderAdditions entityJellybeanDebug1RenderAdditions = new EntityJellybeanDebug1RenderAdditions();
    protected EntityJellybeanDebug2RenderAdditions entityJellybeanDebug2RenderAdditions = new EntityJellybeanDebug2RenderAdditions();
    protected EntityJellybeanDebug3RenderAdditions entityJellybeanDebug3RenderAdditions = new EntityJellybeanDebug3RenderAdditions();
    private final Vector3 lightDirRotated = new Vector3();
    private final Vector3 cameraPosModel = new Vector3();
    private boolean sparkle = false;
    protected static final boolean DEBUG_VIEW = false;
    protected final String meshShadowName;
    protected final String texShadowName;
    protected final String progShadowName;
    
    
    public EntityJellybean(final World argWorld,
            final float argX, final float argY, final float argZ,
            final float argAngle, final Vector3 argDir,
            final float argPhysicsBoxWidth, final float argPhysicsBoxHeight,
            final String argColorTexture) {
        super(argX, argY, argZ, argAngle);
        meshName = "bean";
        
        texName = argColorTexture;
        
        setSparkle(false);
        
        meshShadowName = "bean";
        texShadowName = "jb_shadow";
        progShadowName = "tint";
        
        scale.set(SCALE, SCALE, SCALE);
        
        world = argWorld;
        
        physicsBoxWidth = argPhysicsBoxWidth;
        physicsBoxHeight = argPhysicsBoxHeight;
        
        final float finalHeight = argY;
        
        // time needed to travel from the initial height to the final height
        final float time = (float)Math.sqrt(2.0f*(finalHeight-INITIAL_HEIGHT)/ENTER_GRAVITY);
        
        // Each distance is the room between the landing point and the wall the bean comes from,
        // inset by 2.5, because the start lies at argX minus the travel. For dir.x > 0 the bean
        // starts to the left, so the bound is the wall at -0.5*width+2.5; with width 100 and argX
        // 10 that gives |-50+2.5-10| = 57.5.
        float finalXDistance = -1.0f;
        if (argDir.x > 0.0f) {
            finalXDistance = Math.abs(-0.5f*physicsBoxWidth+5.0f*0.5f-argX);
        } else if (argDir.x < 0.0f) {
            finalXDistance = Math.abs(0.5f*physicsBoxWidth-5.0f*0.5f-argX);
        }
        
        // Along z the bounds are 12.5 for a positive direction and physicsBoxHeight+7.5 for a
        // negative one; -1 marks an axis with no direction.
        float finalZDistance = -1.0f;
        if (argDir.z > 0.0f) {
            finalZDistance = Math.abs(10.0f+2.5f-argZ);
        } else if (argDir.z < 0.0f) {
            finalZDistance = Math.abs(physicsBoxHeight+7.5f-argZ);
        }
        
        if (finalXDistance > 0.0f || finalZDistance > 0.0f) {
            // Both axes are scaled by the smaller distance, which keeps argDir's proportions. An
            // axis with no direction keeps -1 and is passed over.
            if (finalZDistance >= 0.0f && (finalXDistance < 0.0f || finalXDistance >= finalZDistance)) {
                // Example: dir (1,0,1), x room 57.5, z room 20 and time 1 give velocity (20,0,20),
                // so the bean starts 20 units back on both axes and stays inside both walls.
                velocity.set(argDir.x*finalZDistance/time, 0.0f, argDir.z*finalZDistance/time);
            } else {
                velocity.set(argDir.x*finalXDistance/time, 0.0f, argDir.z*finalXDistance/time);
            }
        } else {
            // With no usable direction the bean comes in along x from the inner right wall. The
            // start x works out to 0.5*width-2.5, so width 100, argX 10 and time 1 give velocity.x
            // 37.5.
            final float finalX = 0.5f*physicsBoxWidth-5.0f*0.5f-argX;
            velocity.set(finalX/time, 0.0f, 0.0f);
        }
        
        // The inherited field gets the horizontal speed squared, which is unchanged for the whole
        // entry.
        linearSpeedSquared = velocity.x*velocity.x+velocity.z*velocity.z;
        
        finalPosition.set(argX, argY, argZ);
        
        // The start is stepped back along velocity for the full drop time, so flying at velocity
        // for that time puts x and z on argX and argZ just as y reaches argY.
        origin.set(argX-velocity.x*time, INITIAL_HEIGHT, argZ-velocity.z*time);
        
        initialYPos = origin.y;
        
        // The shadow starts invisible and fades in as the bean drops.
        entityJellybeanShadowRenderAdditions.setAlpha(0.0f);
    }
    
    /**
     * The render addition binds the sparkle texture from the same flag, so the shader and the
     * texture always change together.
     */
    public void setSparkle(final boolean argSparkle) {
        sparkle = argSparkle;
        shaderName = (sparkle) ? "bean_sparkle" : "bean";
    }
    
    /**
     * Builds the resting body at origin x and z (physics y is world z) from three overlapping
     * circles of radius 2.625. Density 25 and friction 0.85 are shared, and restitution 0 means
     * contacts take away speed instead of bouncing.
     */
    @Override
    protected Body createPhysicsObject(final World argWorld) {
        
        final BodyDef bd = new BodyDef();
        bd.position = new Vec2(origin.x, origin.z);
        bd.angle = angle;
        bd.type = BodyType.DYNAMIC;
        bd.userData = IsolatedRenderer.PHYSICS_OBJECT_TYPE_JELLYBEAN;
        
        final Body body = argWorld.createBody(bd);
        
        final float radius = 5.25f*0.5f;
        
        final float density = 25.0f;
        final float friction = 0.85f;
        final float restitution = 0.0f;
        
        final FixtureDef fd1 = new FixtureDef();
        fd1.density = density;
        fd1.friction = friction;
        fd1.restitution = restitution;
        
        final CircleShape cd1 = new CircleShape();
        cd1.m_radius = radius;
        cd1.m_p.set(new Vec2(1.92f, -1.017f));
        fd1.shape = cd1;
        
        final FixtureDef fd2 = new FixtureDef();
        fd2.density = density;
        fd2.friction = friction;
        fd2.restitution = restitution;
        
        final CircleShape cd2 = new CircleShape();
        cd2.m_radius = radius;
        cd2.m_p.set(new Vec2(-1.4684999f, 1.0725f));
        fd2.shape = cd2;
        
        final FixtureDef fd3 = new FixtureDef();
        fd3.density = density;
        fd3.friction = friction;
        fd3.restitution = restitution;
        
        final CircleShape cd3 = new CircleShape();
        cd3.m_radius = radius;
        cd3.m_p.set(new Vec2(-0.141f, -0.480f));
        fd3.shape = cd3;
        
        body.createFixture(fd1);
        body.createFixture(fd2);
        body.createFixture(fd3);
        
        return body;
    }
    
    /**
     * Only acts while resting, since the body is null during entry and after delete.
     */
    public void setAwake() {
        if (physicsBody != null) {
            physicsBody.setAwake(true);
        }
    }
    
    /**
     * Advances whichever phase is active, then refreshes the model-space light direction every
     * frame.
     */
    @Override
    public void update(final float argTimeDeltaS) {
        
        currentTime += argTimeDeltaS;
        
        if (pendingDeleteList != null) {
            if (leaveGravity != 0.0f) {
                final float initialY = origin.y;
                
                // One step under constant acceleration: d = 0.5*g*dt² + v*dt, then v =
                // sqrt(v²+2gd), which equals v+g*dt. From rest with dt 0.1 this gives d 0.5 and v
                // 10.
                final float distance = 0.5f*LEAVE_GRAVITY*argTimeDeltaS*argTimeDeltaS+lastYSpeed*argTimeDeltaS;
                lastYSpeed = (float)Math.sqrt(lastYSpeed*lastYSpeed+2.0f*LEAVE_GRAVITY*distance);
                
                origin.set(origin.x+velocity.x*argTimeDeltaS, origin.y-distance, origin.z+velocity.z*argTimeDeltaS);
                
                // The fraction grows from 0 to 1 as y goes from initialYPos to the target, so the
                // shadow fades out. Example: start 90, target -10, y 40 gives 1-0.5 = 0.5, which
                // setAlpha turns into 0.25.
                entityJellybeanShadowRenderAdditions.setAlpha(1.0f-(origin.y-initialYPos)/(finalPosition.y-initialYPos));
                
                // The test compares the height before and after this step, so a large step that
                // overshoots the target still ends the fall.
                if (initialY >= finalPosition.y && origin.y <= finalPosition.y) {
                    pendingDeleteList.add(this);
                }
            } else {
                // Sliding keeps the height and checks whether this step crossed out of a zone 15
                // units beyond the box: x past ±(0.5*width+15), or z above physicsBoxHeight+15 or
                // below -15.
                final float initialX = origin.x;
                final float initialZ = origin.z;
                origin.set(origin.x+velocity.x*argTimeDeltaS, origin.y, origin.z+velocity.z*argTimeDeltaS);
                entityJellybeanShadowRenderAdditions.setAlpha(1.0f);
                
                if (((initialX < 0.5f*physicsBoxWidth+15.0f && origin.x > 0.5f*physicsBoxWidth+15.0f) || (initialX > -0.5f*physicsBoxWidth-15.0f && origin.x < -0.5f*physicsBoxWidth-15.0f))
                        ||
                    ((initialZ < physicsBoxHeight+15.0f && origin.z > physicsBoxHeight+15.0f) || (initialZ > -15.0f && origin.z < -15.0f))) {
                    pendingDeleteList.add(this);
                }
            }
            
        } else if (physicsBody != null) {
            // A sleeping body skips super.update, so a resting bean costs nothing until something
            // wakes it.
            if (physicsBody.isAwake()) {
                super.update(argTimeDeltaS);
            }
        } else {
            final float initialY = origin.y;
            // Entry uses the same step with ENTER_GRAVITY but adds the distance, so y climbs from
            // 50 up to the landing height.
            final float distance = 0.5f*ENTER_GRAVITY*argTimeDeltaS*argTimeDeltaS+lastYSpeed*argTimeDeltaS;
            lastYSpeed = (float)Math.sqrt(lastYSpeed*lastYSpeed+2.0f*ENTER_GRAVITY*distance);
            
            origin.set(origin.x+velocity.x*argTimeDeltaS, origin.y+distance, origin.z+velocity.z*argTimeDeltaS);
            
            // Example: start 50, landing 60, y 55 gives 0.5, so the shadow is at alpha 0.25
            // halfway down.
            entityJellybeanShadowRenderAdditions.setAlpha((origin.y-initialYPos)/(finalPosition.y-initialYPos));
            
            // On crossing, the bean snaps to the exact landing point before the body is made
            // there. The body keeps the scripted horizontal velocity and gets a spin of 0.5 times
            // the speed with a random sign, so velocity (3,0,4) gives ±2.5.
            if (initialY <= finalPosition.y && origin.y >= finalPosition.y) {
                origin.set(finalPosition);
                physicsBody = createPhysicsObject(world);
                physicsBody.setLinearVelocity(new Vec2(velocity.x, velocity.z));
                float angularVelocityDir = 1.0f;
                if (GlobalRand.flipCoin()) {
                    angularVelocityDir = -1.0f;
                }
                physicsBody.setAngularVelocity(angularVelocityDir*0.5f*(float)Math.sqrt(velocity.x*velocity.x+velocity.z*velocity.z));
            }
        }
        
        // The light is turned by -angle into the bean's model space, matching the -angle rotation
        // the render additions build from the same angle.
        lightDirRotated.set(IsolatedRenderer.LIGHT_DIR_FROM_MODEL);
        lightDirRotated.rotateAroundY((float)Math.toDegrees(-angle));
    }
    
    @Override
    public void render(final RenderManager argRM) {
        // Draws the bean mesh with the plain or sparkle shader chosen by setSparkle.
        renderMesh(argRM, meshName, texName, shaderName, null, entityJellybeanRenderAdditions);
    }
    
    @Override
    public void renderShadow(final RenderManager argRM) {
        // Draws the same mesh with the shadow texture and tint program, flattened by the shadow
        // addition.
        renderMesh(argRM, meshShadowName, texShadowName, progShadowName, null, entityJellybeanShadowRenderAdditions);
    }
    
    /**
     * Only the first call with a non-null list acts, so later calls cannot change the chosen exit.
     * Zero force drops the bean away from the camera; any other force makes it slide off at
     * LEAVE_SPEED.
     */
    public void delete(final ArrayList<EntityPhysics> argPendingDeleteList, final float argCameraX, final float argCameraZ, final float argForceX, final float argForceZ) {
        if (pendingDeleteList == null && argPendingDeleteList != null) {
            pendingDeleteList = argPendingDeleteList;
            entityJellybeanShadowRenderAdditions.setAlpha(1.0f);
            
            if (argForceX == 0.0f && argForceZ == 0.0f) {
                // Each axis moves 3 units away from the camera; a bean level with the camera goes
                // the positive way.
                if (origin.x >= argCameraX) {
                    finalPosition.x = origin.x+3.0f;
                } else {
                    finalPosition.x = origin.x-3.0f;
                }
                if (origin.z >= argCameraZ) {
                    finalPosition.z = origin.z+3.0f;
                } else {
                    finalPosition.z = origin.z-3.0f;
                }
                    
                finalPosition.y = FINAL_HEIGHT;
                    
                // The fall time from the current height to FINAL_HEIGHT. From y 90 it is
                // sqrt(2*100/100) ≈ 1.41 s, so a 3-unit offset needs about 2.12 units/s per axis.
                final float time = (float)Math.sqrt(2.0f*(origin.y-FINAL_HEIGHT)/LEAVE_GRAVITY);
                // Spreads the 3-unit offset over the fall time, for example 3/1.41 ≈ 2.12 per axis
                // from y 90.
                velocity.set((finalPosition.x-origin.x)/time, 0.0f, (finalPosition.z-origin.z)/time);
                leaveGravity = LEAVE_GRAVITY;
                // The fall starts from rest, whatever speed the entry left behind.
                lastYSpeed = 0.0f;
            } else {
                leaveGravity = 0.0f;
                lastYSpeed = 0.0f;
                if (physicsBody != null) {
                    // The slide keeps the body's current heading (physics y maps to world z). When
                    // that is zero or there is no body, the force is used instead.
                    velocity.set(physicsBody.getLinearVelocity().x, 0.0f, physicsBody.getLinearVelocity().y);
                    if (velocity.x*velocity.x+velocity.z*velocity.z<=0.0f) {
                        velocity.set(argForceX, 0.0f, argForceZ);
                    }
                } else {
                    velocity.set(argForceX, 0.0f, argForceZ);
                }
                // Only the direction is kept: force (3,0,4) becomes (30,0,40) after scaling to 50.
                velocity.normalize();
                velocity.multiply(LEAVE_SPEED);
            }
            
            // The body is removed from the world so it no longer collides while the bean leaves.
            if (physicsBody != null) {
                world.destroyBody(physicsBody);
                physicsBody = null;
            }
            
            // The shadow's fade during the fall is measured from the current height.
            initialYPos = origin.y;
        }
    }
    
    /**
     * Builds the model matrix as a rotation by -angle around Y, taken from the quaternion (0,
     * sin(-a/2), 0, cos(-a/2)), with each column scaled and origin as the translation. Only the
     * rotation-scale and translation entries of transform are written.
     */
    protected class EntityJellybeanRenderAdditions extends RenderAdditions {
        @Override
        public void renderAdditions(final RenderManager rm, final ShaderProgram program) {
            scratchQuat1.set(0.0f, (float)Math.sin(-0.5*angle), 0.0f, (float)Math.cos(-0.5*angle));
            scratchMat.set(scratchQuat1);
            
            transform._m[0] = scratchMat.m00*scale.x;
            transform._m[1] = scratchMat.m10*scale.x;
            transform._m[2] = scratchMat.m20*scale.x;
            transform._m[4] = scratchMat.m01*scale.y;
            transform._m[5] = scratchMat.m11*scale.y;
            transform._m[6] = scratchMat.m21*scale.y;
            transform._m[8] = scratchMat.m02*scale.z;
            transform._m[9] = scratchMat.m12*scale.z;
            transform._m[10] = scratchMat.m22*scale.z;
            transform._m[12] = origin.x;
            transform._m[13] = origin.y;
            transform._m[14] = origin.z;
            
            rm.matModelSet(transform);

            // ONE and ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending.
            GL20.gl.glEnable(GL20.GL_BLEND);
            GL20.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            
            // A fourth component of 0 passes the light as a direction.
            program.setUniform(52, lightDirRotated.x, lightDirRotated.y, lightDirRotated.z, 0.0f);
            
            final Camera camera = rm.getCamera();
            // The camera position is taken into model space with the render manager's model
            // inverse, read after matModelSet has received this bean's transform.
            final Matrix4 modelInverse = rm.getModelInverse();
            modelInverse.vectorMultiply(cameraPosModel, camera.getPosition());
            program.setUniform(32, cameraPosModel);
            
            program.setUniform(42, -0.4f, -0.4f, -0.4f, 1.0f);
            program.setUniform(43, 1.0f, 1.0f, 1.0f, 1.0f);
            program.setUniform(40, 80.0f);
            
            // The sparkle texture is bound only when the sparkle shader was selected.
            if (sparkle) {
                program.setSample(18, 1);
                rm.texManager.bindTextureID("sparkle");
            }
        }
    }
    
    /**
     * Draws the shadow as the bean mesh squashed flat, with an alpha that fades between 0 and
     * MAX_ALPHA.
     */
    protected class EntityJellybeanShadowRenderAdditions extends RenderAdditions {
        protected final static float MAX_ALPHA = 0.5f;
        protected final static float MIN_ALPHA = 0.0f;
        protected float alpha = MAX_ALPHA;
        
        /**
         * Clamps the fraction to [0,1], then scales it: 0.4 gives 0.2, 1.7 gives 0.5 and -1 gives
         * 0.
         */
        public void setAlpha(float argPercentage) {
            if (argPercentage < 0.0f) {
                argPercentage = 0.0f;
            }
            alpha = MIN_ALPHA+MAX_ALPHA*(argPercentage > 1.0f ? 1.0f : argPercentage);
        }
        
        @Override
        public void renderAdditions(final RenderManager rm, final ShaderProgram program) {
            scratchQuat1.set(0.0f, (float)Math.sin(angle*-0.5), 0.0f, (float)Math.cos(angle*-0.5));
            scratchMat.set(scratchQuat1);
            
            // flattened onto the floor: the Y axis is collapsed
            transform._m[0] = scratchMat.m00*scale.x;
            transform._m[1] = scratchMat.m10*scale.x;
            transform._m[2] = scratchMat.m20*scale.x;
            transform._m[4] = 0.0f;
            transform._m[5] = 0.0f;
            transform._m[6] = 0.0f;
            transform._m[8] = scratchMat.m02*scale.z;
            transform._m[9] = scratchMat.m12*scale.z;
            transform._m[10] = scratchMat.m22*scale.z;
            // The shadow sits 2 units along SHADOW_DIR at the fixed PHYSICS_OBJECT_DEPTH height
            // whatever origin.y is, so during entry and leaving only the alpha shows the height.
            transform._m[12] = origin.x+IsolatedRenderer.SHADOW_DIR.x*SHADOW_OFFSET;
            transform._m[13] = IsolatedRenderer.PHYSICS_OBJECT_DEPTH;
            transform._m[14] = origin.z+IsolatedRenderer.SHADOW_DIR.z*SHADOW_OFFSET;
            
            rm.matModelSet(transform);
        
            GL20.gl.glEnable(GL20.GL_BLEND);
            GL20.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
        
            // The alpha goes into the fourth component of uniform 42 for the tint program.
            program.setUniform(42, 1.0f, 1.0f, 1.0f, alpha);
        }
    }
    
    /**
     * Draws a mesh at the first fixture's offset (1.92, -1.017). The factor 1.75 times SCALE 1.5
     * gives 2.625, the fixture radius, and the quaternion (0.7071,0,0,0.7071) is a 90° turn about
     * X.
     */
    protected class EntityJellybeanDebug1RenderAdditions extends RenderAdditions {
        @Override
        public void renderAdditions(final RenderManager rm, final ShaderProgram program) {
            scratchVector.set(1.92f, 0.0f, -1.017f);
            
            m.setIdentity();
            // The angle is converted from radians to degrees and paired with the -Y axis; the
            // translation column of the product of m and m2 is added to origin below.
            m2.createRotation(angle*57.295776f, 0.0f, -1.0f, 0.0f);
            m.translate(scratchVector);
            Matrix4.matrixMultiply(m, m2, m);
            
            scratchQuat1.set(0.7071f, 0.0f, 0.0f, 0.7071f);
            scratchMat.set(scratchQuat1);
            
            transform._m[0] = scratchMat.m00*scale.x*1.75f;
            transform._m[1] = scratchMat.m10*scale.x*1.75f;
            transform._m[2] = scratchMat.m20*scale.x*1.75f;
            transform._m[4] = scratchMat.m01*scale.y*1.75f;
            transform._m[5] = scratchMat.m11*scale.y*1.75f;
            transform._m[6] = scratchMat.m21*scale.y*1.75f;
            transform._m[8] = scratchMat.m02*scale.z*1.75f;
            transform._m[9] = scratchMat.m12*scale.z*1.75f;
            transform._m[10] = scratchMat.m22*scale.z*1.75f;
            transform._m[12] = origin.x+m._m[12];
            transform._m[13] = origin.y+m._m[13];
            transform._m[14] = origin.z+m._m[14];
            
            rm.matModelSet(transform);

            GL20.gl.glEnable(GL20.GL_BLEND);
            GL20.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            
            program.setUniform(52, lightDirRotated.x, lightDirRotated.y, lightDirRotated.z, 0.0f);
            
            final Camera camera = rm.getCamera();
            final Matrix4 modelInverse = rm.getModelInverse();
            modelInverse.vectorMultiply(cameraPosModel, camera.getPosition());
            program.setUniform(32, cameraPosModel);
            
            program.setUniform(42, -0.4f, -0.4f, -0.4f, 1.0f);
            program.setUniform(43, 1.0f, 1.0f, 1.0f, 1.0f);
            program.setUniform(40, 80.0f);
            
            if (sparkle) {
                program.setSample(18, 1);
                rm.texManager.bindTextureID("sparkle");
            }
        }
    }
    
    /**
     * Same as the first debug addition, centered on the second fixture's offset (-1.4685, 1.0725).
     */
    protected class EntityJellybeanDebug2RenderAdditions extends RenderAdditions {
        @Override
        public void renderAdditions(final RenderManager rm, final ShaderProgram program) {
            scratchVector.set(-1.4684999f, 0.0f, 1.0725f);
            
            m.setIdentity();
            m2.createRotation(angle*57.295776f, 0.0f, -1.0f, 0.0f);
            m.translate(scratchVector);
            Matrix4.matrixMultiply(m, m2, m);
            
            scratchQuat1.set(0.7071f, 0.0f, 0.0f, 0.7071f);
            scratchMat.set(scratchQuat1);
            
            transform._m[0] = scratchMat.m00*scale.x*1.75f;
            transform._m[1] = scratchMat.m10*scale.x*1.75f;
            transform._m[2] = scratchMat.m20*scale.x*1.75f;
            transform._m[4] = scratchMat.m01*scale.y*1.75f;
            transform._m[5] = scratchMat.m11*scale.y*1.75f;
            transform._m[6] = scratchMat.m21*scale.y*1.75f;
            transform._m[8] = scratchMat.m02*scale.z*1.75f;
            transform._m[9] = scratchMat.m12*scale.z*1.75f;
            transform._m[10] = scratchMat.m22*scale.z*1.75f;
            transform._m[12] = origin.x+m._m[12];
            transform._m[13] = origin.y+m._m[13];
            transform._m[14] = origin.z+m._m[14];
            
            rm.matModelSet(transform);

            GL20.gl.glEnable(GL20.GL_BLEND);
            GL20.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            
            program.setUniform(52, lightDirRotated.x, lightDirRotated.y, lightDirRotated.z, 0.0f);
            
            final Camera camera = rm.getCamera();
            final Matrix4 modelInverse = rm.getModelInverse();
            modelInverse.vectorMultiply(cameraPosModel, camera.getPosition());
            program.setUniform(32, cameraPosModel);
            
            program.setUniform(42, -0.4f, -0.4f, -0.4f, 1.0f);
            program.setUniform(43, 1.0f, 1.0f, 1.0f, 1.0f);
            program.setUniform(40, 80.0f);
            
            if (sparkle) {
                program.setSample(18, 1);
                rm.texManager.bindTextureID("sparkle");
            }
        }
    }
    
    /**
     * Same as the first debug addition, centered on the third fixture's offset (-0.141, -0.480).
     */
    protected class EntityJellybeanDebug3RenderAdditions extends RenderAdditions {
        @Override
        public void renderAdditions(final RenderManager rm, final ShaderProgram program) {
            scratchVector.set(-0.141f, 0.0f, -0.480f);
            
            m.setIdentity();
            m2.createRotation(angle*57.295776f, 0.0f, -1.0f, 0.0f);
            m.translate(scratchVector);
            Matrix4.matrixMultiply(m, m2, m);
            
            scratchQuat1.set(0.7071f, 0.0f, 0.0f, 0.7071f);
            scratchMat.set(scratchQuat1);
            
            transform._m[0] = scratchMat.m00*scale.x*1.75f;
            transform._m[1] = scratchMat.m10*scale.x*1.75f;
            transform._m[2] = scratchMat.m20*scale.x*1.75f;
            transform._m[4] = scratchMat.m01*scale.y*1.75f;
            transform._m[5] = scratchMat.m11*scale.y*1.75f;
            transform._m[6] = scratchMat.m21*scale.y*1.75f;
            transform._m[8] = scratchMat.m02*scale.z*1.75f;
            transform._m[9] = scratchMat.m12*scale.z*1.75f;
            transform._m[10] = scratchMat.m22*scale.z*1.75f;
            transform._m[12] = origin.x+m._m[12];
            transform._m[13] = origin.y+m._m[13];
            transform._m[14] = origin.z+m._m[14];
            
            rm.matModelSet(transform);

            GL20.gl.glEnable(GL20.GL_BLEND);
            GL20.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
            
            program.setUniform(52, lightDirRotated.x, lightDirRotated.y, lightDirRotated.z, 0.0f);
            
            final Camera camera = rm.getCamera();
            final Matrix4 modelInverse = rm.getModelInverse();
            modelInverse.vectorMultiply(cameraPosModel, camera.getPosition());
            program.setUniform(32, cameraPosModel);
            
            program.setUniform(42, -0.4f, -0.4f, -0.4f, 1.0f);
            program.setUniform(43, 1.0f, 1.0f, 1.0f, 1.0f);
            program.setUniform(40, 80.0f);
            
            if (sparkle) {
                program.setSample(18, 1);
                rm.texManager.bindTextureID("sparkle");
            }
        }
    }
}
