/*
 * Simulates a few water beads on a round pad. reset builds a layout that depends only on the seed,
 * and update advances fixed 1/120 s steps. In each step, foot-pressure dents kick beads outward,
 * leave splash films and split large beads, while pressure bend and inflow steer them. Beads whose
 * centre leaves the outline fall, ripple and are freed. Beads and films live in fixed pools that
 * are reused across resets. Pass the same Outline to reset and update so that placement and
 * fall-off agree.
 */
package com.norvilia.pocketpond;

public final class PadWater {
    /**
     * frame() returns style*36+variant, so styles 0 to 2 stay below PAINTINGS (108).
     */
    public static final int VARIANTS = 36, PAINTINGS = VARIANTS * 3;
    public static final class Bead {
        /**
         * ripple is -1 while the bead is live. From 0 it counts seconds after an off-pad bead
         * dropped past z -3, and past 0.5 the slot is freed.
         */
        public float x, y, vx, vy, z, vz, radius, age, spring, spread, ripple = -1f;
        public boolean alive, offLeaf, touching;
    }
    /**
     * A splat sets age to 0 and each step adds dt, so age is seconds since the splat; reset puts
     * it back to 4.
     */
    public static final class Film { public float x, y, radius, age = 4f; }
    public interface Outline { boolean contains(float x, float y, float radius, int frame, float angle); }
    public final Bead[] beads = new Bead[18];
    public final Film[] films = new Film[8];
    public int variant, style, initialCount, splats;
    public float radius, angle;
    private int nextFilm;
    private long randomState;
    private double accumulator;
    private static final double STEP = 1.0 / 120.0;
    public PadWater() { for (int i=0;i<beads.length;i++) beads[i]=new Bead(); for (int i=0;i<films.length;i++) films[i]=new Film(); }
    /**
     * The default outline is a circle of the pad radius around the origin and ignores frame and
     * angle.
     */
    public void reset(float radius, int style, long seed) { reset(radius, style, seed, (x,y,r,f,a)->x*x+y*y<r*r); }
    public int frame() { return style*VARIANTS+variant; }
    // SplitMix64 step, top 24 bits mapped to [0, 1)
    private float random() { randomState += 0x9e3779b97f4a7c15L; long z=randomState; z=(z^(z>>>30))*0xbf58476d1ce4e5b9L; z=(z^(z>>>27))*0x94d049bb133111ebL; return (int)((z^(z>>>31))>>>40)*(1f/(1<<24)); }
    public void reset(float radius, int style, long seed, Outline outline) {
        // Setting the seed first makes the whole layout reproducible per seed; the min keeps
        // variant within 0 to 35.
        this.radius=radius; this.style=style; randomState=seed; variant=Math.min(VARIANTS-1,(int)(random()*VARIANTS));
        angle=random()*(float)(Math.PI*2);
        accumulator=0; nextFilm=0; splats=0; for (Bead bead:beads) bead.alive=false; for (Film film:films) film.age=4f;
        // Asks for 3 to 8 beads; initialCount records how many were actually placed.
        int count=3+(int)(random()*6); initialCount=0;
        for (int i=0;i<count;i++) {
            // The first bead is the large one, and multiplying two randoms skews the others toward
            // small sizes. At radius 59 the first gets 4.3 to 6.0 and the rest 0.85 to 4.75.
            float beadRadius=(i==0?(4.3f+random()*1.7f):(0.85f+random()*random()*3.9f))*radius/59f;
            for (int tries=0;tries<160;tries++) {
                float theta=random()*(float)(Math.PI*2), dist=radius*(i==0?(0.46f+random()*0.21f):(0.32f+random()*0.48f));
                float x=(float)Math.cos(theta)*dist, y=(float)Math.sin(theta)*dist;
                // A spot is kept only if the centre and the four points one bead radius away along
                // each axis are inside the outline. After 160 failed tries the bead is skipped.
                if (!outline.contains(x,y,radius,frame(),angle) || !outline.contains(x-beadRadius,y,radius,frame(),angle) || !outline.contains(x+beadRadius,y,radius,frame(),angle) || !outline.contains(x,y-beadRadius,radius,frame(),angle) || !outline.contains(x,y+beadRadius,radius,frame(),angle)) continue;
                // Each new bead needs a gap of at least 1.2 from every bead already placed.
                boolean clear=true; for (Bead other:beads) if (other.alive && Math.hypot(x-other.x,y-other.y)<other.radius+beadRadius+1.2) { clear=false; break; }
                if (clear) { create(x,y,beadRadius); initialCount++; break; }
            }
        }
    }
    /**
     * Takes the first free slot and clears all of its state. Returns null when all 18 are alive,
     * so callers must check.
     */
    private Bead create(float x,float y,float radius) {
        for (Bead bead:beads) if (!bead.alive) {
            bead.alive=true; bead.x=x; bead.y=y; bead.vx=bead.vy=0; bead.z=bead.vz=0;
            bead.radius=radius; bead.age=bead.spring=bead.spread=0; bead.ripple=-1; bead.offLeaf=bead.touching=false; return bead;
        }
        return null;
    }
    public void update(double seconds, FootPressure pressure, float inflow, boolean hydrating, Outline outline) {
        if (seconds <= 0 || hydrating) return;
        // Capping each call at 0.05 s limits catch-up to six steps after a stall. Hydrating or
        // non-positive time adds nothing.
        accumulator += Math.min(0.05, seconds);
        // The 1e-10 slack stops rounding from dropping a step when the accumulator lands just
        // under STEP.
        while (accumulator + 1e-10 >= STEP) { step((float)STEP,pressure,inflow,outline); accumulator -= STEP; }
    }
    private void step(float dt, FootPressure pressure, float inflow, Outline outline) {
        for (Film film:films) film.age+=dt;
        for (Bead bead:beads) {
            if (!bead.alive) continue;
            bead.age+=dt;
            // Rippling beads skip all physics until their slot is freed.
            if (bead.ripple>=0) { bead.ripple+=dt; if (bead.ripple>0.5f) bead.alive=false; continue; }
            boolean contact=false; float strongest=0;
            // Only beads still on the pad and near its surface feel dents, and dents with target
            // below 0.15 are ignored.
            if (!bead.offLeaf && bead.z<0.6f && pressure!=null) for (FootPressure.Dent dent:pressure.dents) {
                if (dent.target<0.15f) continue;
                float dx=bead.x-dent.x, dy=bead.y-dent.y, distance=(float)Math.hypot(dx,dy); float reach=bead.radius+4f;
                if (distance>=reach) continue;
                // strongest keeps the closeness of the nearest dent: distance 2 with reach 8 gives
                // 0.75.
                contact=true; strongest=Math.max(strongest,1f-distance/reach);
                // A kick happens only on the first step of contact, and never in a bead's first
                // 0.1 s, so freshly split children are not kicked again at once.
                if (!bead.touching && bead.age>0.1f) {
                    // If the bead sits almost on the dent, it is pushed away from the pad centre
                    // instead. The distance is floored at 0.1 so the division stays finite.
                    if (distance<0.1f) { dx=bead.x; dy=bead.y; distance=(float)Math.max(0.1,Math.hypot(dx,dy)); } float nx=dx/distance, ny=dy/distance;
                    // Impact grows with dent target up to 3.8: a target of 1 gives 22, and the cap
                    // gives 41.6.
                    float impact=15f+Math.min(3.8f,dent.target)*7f; bead.vx+=nx*impact; bead.vy+=ny*impact; bead.spring+=5f;
                    // Films form a ring of 8, so a ninth splat overwrites the oldest.
                    Film film=films[nextFilm++%films.length]; film.x=bead.x; film.y=bead.y; film.radius=bead.radius*1.45f; film.age=0; splats++;
                    // Beads wider than 3 shed two children of 12% volume each, with radius
                    // cbrt(0.12), about 0.49 of the original, launched sideways and upward. With
                    // both children spawned, the parent keeps 76% of its volume, about 0.91 of its
                    // radius.
                    if (bead.radius>3f) {
                        float original=bead.radius, remaining=1f;
                        for (int side:new int[]{-1,1}) {
                            Bead child=create(bead.x+nx*original,bead.y+ny*original,(float)Math.cbrt(0.12)*original);
                            if (child==null) break; remaining-=0.12f; child.vx=nx*impact*0.75f-ny*side*14; child.vy=ny*impact*0.75f+side*nx*14; child.z=0.8f; child.vz=23+side*3;
                        }
                        bead.radius=original*(float)Math.cbrt(remaining);
                    }
                    // Setting touching here stops a second dent from kicking the same bead again
                    // in this step.
                    bead.touching=true;
                }
            }
            bead.touching=contact;
            // Spread follows a damped spring toward 0.35 to 1.05 while pressed and toward 0
            // otherwise, clamped to -0.18 to 1.1.
            float targetSpread=contact?0.35f+strongest*0.7f:0; bead.spring+=((targetSpread-bead.spread)*145f-bead.spring*15f)*dt; bead.spread=Math.max(-0.18f,Math.min(1.1f,bead.spread+bead.spring*dt));
            if (!bead.offLeaf && bead.z<=0 && pressure!=null) {
                // Central differences of pressure.bend one unit to either side give the slope
                // push, and inflow adds a steady push toward +x.
                bead.vx+=((pressure.bend(bead.x+1,bead.y)-pressure.bend(bead.x-1,bead.y))*11+24f*inflow)*dt;
                bead.vy+=(pressure.bend(bead.x,bead.y+1)-pressure.bend(bead.x,bead.y-1))*11*dt;
            }
            // Drag scales velocity by exp(-3 dt) on the pad and by exp(-0.5 dt) in the air or off
            // the pad, which is about 0.975 per step on the pad at 120 Hz.
            float damp=(float)Math.exp(-(bead.z>0||bead.offLeaf?0.5:3)*dt); bead.vx*=damp; bead.vy*=damp; bead.x+=bead.vx*dt; bead.y+=bead.vy*dt;
            if (bead.offLeaf || bead.z>0 || bead.vz>0) {
                // Gravity is 130 units/s². An on-pad landing clamps to the surface and adds a
                // small spring bounce, while off-pad beads keep falling until z passes -3 and the
                // ripple starts.
                bead.vz-=130f*dt; bead.z+=bead.vz*dt;
                if (bead.z<=0 && !bead.offLeaf) { bead.z=bead.vz=0; bead.spring+=3f; }
                if (bead.z<-3 && bead.offLeaf) bead.ripple=0;
            }
            // Leaving the outline is one-way, and any upward speed is cancelled so the bead drops.
            if (!bead.offLeaf && !outline.contains(bead.x,bead.y,radius,frame(),angle)) { bead.offLeaf=true; bead.vz=Math.min(0,bead.vz); }
        }
    }
}
