/*
 * Tests the game loop two ways. In the first, a started C64's master clock tick is watched while
 * GameLoopController pauses, resumes and exits the loop. In the second, a Scheduler is driven by
 * hand with a stub clock that counts powerCycle calls. The first test polls static state
 * (isRunning, tick) from the test thread, so each wait is a sleep loop bounded by the timeout.
 */
package gameloop;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import model.MicroComputer;

import org.junit.jupiter.api.Test;

class GameLoopControllerTest {

    @Test
    void machineRunsPausesAndStops() throws Exception {
        ApplicationManager.initialise();
        MicroComputer c64 = (MicroComputer) ApplicationManager.getApp("c64");
        c64.startUp(new String[0]);
        MasterClock clock = c64.pla.masterClock;
        assertTimeoutPreemptively(ofSeconds(20), () -> {
            int start = clock.tick;
            while (clock.tick == start)
                Thread.sleep(10);
            // at full speed the loop sleeps between frames; a pause must end it there too
            Thread.sleep(100);
            GameLoopController.togglePause();
            // The pause is seen through isRunning rather than assumed right after togglePause;
            // only once it reads false is the tick sampled, and 100 ms later it must not have
            // moved.
            while (GameLoopController.isRunning)
                Thread.sleep(10);
            int stopped = clock.tick;
            Thread.sleep(100);
            assertEquals(stopped, clock.tick);
            // A second toggle resumes, and seeing the tick move again shows the loop restarted
            // before exit is called.
            GameLoopController.togglePause();
            while (clock.tick == stopped)
                Thread.sleep(10);
            GameLoopController.exit();
        });
        // This is checked after exit has returned and outside the timeout block, so the loop must
        // already have stopped.
        assertFalse(GameLoopController.isRunning);
    }

    @Test
    void cycleLimitEndingOnAPowerPulseKeepsThePulsesComing() {
        int[] pulses = new int[1];
        // In this stub clock, clockCycle does nothing and powerCycle counts calls, so only the
        // scheduler's timing is tested; cycles_per_second is set in the initialiser before
        // initialise_clocks reads it.
        MasterClock clock = new MasterClock() {
            {
                cycles_per_second = 1000;
            }

            @Override
            public void clockCycle() {
            }

            @Override
            public void powerCycle() {
                pulses[0]++;
            }
        };
        Scheduler scheduler = new Scheduler();
        // 20 cycles a pulse: the limit runs out on the second pulse, at cycle 40
        scheduler.initialise_clocks(clock, 50);
        boolean[] ended = new boolean[1];
        scheduler.set_TTL(40, () -> ended[0] = true);
        // with the loop not running, each call clocks one cycle
        while (clock.tick < 100)
            scheduler.clock_cycle.execute();
        assertTrue(ended[0]);
        // 1000 cycles a second at 50 pulses gives 20 cycles a pulse, so 4 pulses in 100 cycles
        // shows they kept coming after the limit fired at 40.
        assertEquals(4, pulses[0]);
    }
}
