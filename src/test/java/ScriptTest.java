/*
 * Checks how the loaded animation scripts step, using fixed tick counts. One Actor is shared by
 * three Animators, so its actionStep, active and state carry over from one phase to the next.
 * Phone.toTitle runs first so that the scripts exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ScriptTest {
    /**
     * Calls update once per tick on the same actor, so a tick count maps straight onto script
     * steps; zero ticks do nothing.
     */
    private static void run(Animator animator, Actor actor, int ticks) {
        for (int i = 0; i < ticks; i++) {
            animator.update(actor);
        }
    }

    // The loaded scripts step as the actions rely on: shown frames, waits, the fire loop that
    // repeats until actionStep 3 and then ends at 4, a delayed start, an action step and the end
    // that clears active.
    @Test
    public void scriptsStepFramesWaitsLoopsAndActions() {
        Phone.toTitle();
        Actor actor = new Actor();
        actor.active = true;
        Animator arms = new Animator(Animator.defaultSet);
        // Before play, the animator shows no frame (-1), and an update alone leaves it that way.
        assertEquals(-1, arms.frameId);
        arms.update(actor);
        assertEquals(-1, arms.frameId);
        arms.play((byte) 3);
        arms.update(actor);
        assertEquals(4, arms.frameId);
        assertEquals(1, actor.actionStep);
        run(arms, actor, 3);
        assertEquals(3, arms.frameId);
        assertEquals(2, actor.actionStep);
        run(arms, actor, 5);
        assertEquals(4, arms.frameId);
        assertEquals(1, actor.actionStep);
        run(arms, actor, 3);
        // Setting actionStep to 3 from outside lets the fire loop stop repeating, so the script
        // ends at step 4.
        actor.actionStep = 3;
        run(arms, actor, 5);
        assertEquals(4, actor.actionStep);
        assertEquals(3, arms.frameId);

        Animator blast = new Animator(Animator.defaultSet);
        blast.play((byte) 18, (byte) 1);
        // Moving the frame to 4 skips part of the delay: four ticks still show nothing, and the
        // fifth shows frame 54.
        blast.frame = 4;
        run(blast, actor, 4);
        assertEquals(-1, blast.frameId);
        run(blast, actor, 1);
        assertEquals(54, blast.frameId);
        run(blast, actor, 9);
        assertFalse(actor.active);

        actor.active = true;
        actor.legsAnim.play((byte) 2, (byte) 0);
        actor.armsAnim = new Animator(Animator.defaultSet);
        run(actor.legsAnim, actor, 11);
        assertEquals(7, actor.state);
        assertEquals(0, actor.legsAnim.frameId);
    }
}
