/*
 * Runs an emulated machine's clocks on a dedicated thread, executing cycles in batches that end at
 * each power pulse and pacing real time either by sleeping or by the audio driver's latency. One
 * or two MasterClock objects are driven through a Cycle_Batch; when two clocks differ in speed,
 * the slower one skips a cycle at intervals spread by CyclesToExecute so the pair keeps its ratio.
 * Other threads change state through executeCommand, which raises stop and clears running so the
 * loop ends its batch, runs the command on the loop thread, and continues only if restart was set.
 * A TTL counts cycles down to a one-shot callback at an exact tick. Clock and audio changes are
 * refused while running is true, and initialise_clocks must precede start because the loop
 * executes clock_cycle.
 */
package gameloop;

import config.DefaultValues;

import java.text.DecimalFormat;

public class Scheduler {

    public Runnable defaultTTL = GameLoopController::shutDown;
    public static int exitCode;
    public static boolean limit_speed=true;
    public static boolean allowDisplayRefresh = true;
    private boolean running;

    private  boolean sound_chip_available;
    private AUDIOPLUGIN audioPlugin;
    public int bufferSize;
    /**
     * Tick values on the batch clock, shared by every Cycle_Batch: end_of_cycles ends the current
     * batch, next_power is the tick of the next power pulse, and last_check is where longTTL was
     * last charged.
     */
    private int clock_offset,end_of_cycles,next_power,last_check;
    /**
     * longTTL counts remaining batch-clock ticks until the TTL callback; timeOffset is bufferSize
     * in nanoseconds, the longest frame that keeps the pacing schedule.
     */
    private long longTTL,timeOffset=0;
    private MasterClock master_clock,slave_clock;
    /**
     * slow_master means the master is slower than the slave, so batches run on the slave clock.
     */
    private boolean slow_master,reportableSlave;

    //ratio between the fast and the slow clock
    private double clock_ratio=1;

    //nanoseconds per power cycle
    long OPTIMAL_TIME = 20000000L;
    //target power frequency
    private double POWER_FREQUENCY=50;
    private final double TARGET_FPS = 50;
    final public AudioDriver audioDriver = new AudioDriver();
    public float sampleRate;
    public Cycle_Batch clock_cycle;
    /**
     * Audio latency in milliseconds from the driver, cleared whenever audio stops.
     */
    private int lag;
    public long now;
    /**
     * Volatile because executeCommand and pause write it from other threads while the loop thread
     * reads it.
     */
    private volatile boolean stop;
    private boolean  TTL_active=false;
    private Runnable executeCommand=nullCommand,TTL_Cycle;
    /**
     * Takes executeCommand's value at construction, which is nullCommand, so later assignments to
     * executeCommand do not change it.
     */
    public Runnable refreshStatus=executeCommand;
    private boolean restart;
    
 // game loop
    private final Runnable gameLoop = () -> {
        System.out.println("Thread start");
        startAudio(true);
        //the last time at which the thread ran  (used for delay calculation)
        long lastLoopTime = System.nanoTime();
        //when the next power pulse is expected to arrive
        long next = lastLoopTime;
        //time accumulated since the screen was last refreshed
        long lastFpsTime, refresh_screen;
        lastFpsTime = refresh_screen = 0;
        GameLoopController.applySystemChanges();
        //keep looping only if a restart was requested
        boolean isRunning=restart;
        // The loop body runs only if restart was already true when the thread began; restart then
        // defaults to true so the loop keeps going after a command unless told otherwise.
        restart=true;
        //main game loop
        while (isRunning) {
            //start executing clocks (false to pause)
            running = true;
            //clock one batch of cycles
            clock_cycle.execute();
            //time at which frame completes
            now = System.nanoTime();
            //delta time
            long updateLength = now - lastLoopTime;
            // Subtracting one second instead of zeroing keeps the leftover, so refreshStatus stays
            // on a one-second cadence without drift.
            lastFpsTime+= updateLength;
            if (lastFpsTime >= 1000000000) {
                refreshStatus.run();
                lastFpsTime -= 1000000000;
            }
            //last time the loop ran
            lastLoopTime = now;
            if (stop) {
                //run the pending command
                stop = false;
                // executeCommand cleared running, so the command sees the loop as idle and clock
                // or audio updates are accepted.
                executeCommand.run();
                //continue only if a restart was requested
                isRunning=restart;
                restart=true;
                executeCommand=nullCommand;
            } else if (limit_speed) {
                //refresh every frame while the speed is limited
                GameLoopController.applySystemChanges();
                // A frame between 0 and timeOffset keeps a steady schedule by advancing next one
                // power period; a longer or negative frame drops the backlog and resyncs next from
                // now.
                if (updateLength <= timeOffset && updateLength >= 0) {
                    next += OPTIMAL_TIME;
                    // If latency exceeds the buffer by more than 20 ms, next moves later by the
                    // excess; with bufferSize 100 and lag 130, next gains 30,000,000 ns so the
                    // buffer can drain.
                    if (lag > bufferSize+20) {
                        //ms -> nano
                        next += (lag - bufferSize) * 1000000L;
                        System.out.println("Lag corrected:" + lag);
                    }
                    long sleep_time = next - now;
                    // Sleeps only when more than half a period ahead, over 10 ms at 50 Hz, and
                    // only when forced or when audio is inactive or disabled.
                    if (sleep_time > (OPTIMAL_TIME >> 1)) {
                        if (GameLoopController.FORCE_SLEEP || !audioDriver.active() || !GameLoopController.ENABLE_AUDIO) {
                            try {
                                // Integer division truncates the sleep to whole milliseconds.
                                Thread.sleep((int) (sleep_time / 1000000L));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    next = now + OPTIMAL_TIME;
                }
                if (audioDriver.active()) {
                    //milliseconds
                    lag = audioDriver.get_latency();
                }
            } else {
                //refresh only at the frame rate of the system clock
                refresh_screen += updateLength;
                // Unthrottled, the display is refreshed once per real power period of elapsed time
                // while emulation runs free.
                if (refresh_screen >= OPTIMAL_TIME) {
                    refresh_screen -= OPTIMAL_TIME;
                    GameLoopController.applySystemChanges();
                }
                // Keeping next current lets pacing resume from now when speed limiting is switched
                // back on.
                next = now + OPTIMAL_TIME;
            }
            // A stop raised after the earlier check, during pacing, ends the loop here.
            if (stop) {
                stop = false;
                //loop exit
                isRunning=false;
            }
        }
        startAudio(false);
        //we are stopping, so start to shut things down
        GameLoopController.releaseScheduler();
        System.out.println("Thread exit");
    };

    /**
     * sound_chip_available is still false here, so these calls only store the values and
     * timeOffset.
     */
    public Scheduler() {
        setSampleRate(DefaultValues.soundRate);
        setBufferSize(DefaultValues.soundBufferSize);
    }
    
    public void start() {
        // Each call creates a new thread; pause(false) relies on this to resume.
        Thread t = new Thread(gameLoop, "Game Loop");
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Plays the plugin buffer up to index only while audio is on; index is reset either way, so
     * samples produced while off are discarded.
     */
    public void audioOut() {
        if (audioPlugin.ON) {
            audioDriver.write(audioPlugin.buffer, audioPlugin.index);
        }
        audioPlugin.index = 0;
    }

 // separate clock , adjustable POWER_FREQUENCY (adding clock for second chip/core)
    public void initialise_clocks(MasterClock master, MasterClock slave, double POWER_FREQUENCY, double slaveAdjust) {
        // Returns at once while the loop is running.
        if (updateClocksCommon(master, POWER_FREQUENCY)) return;

        slave_clock = slave;

        master.adjustedClock = master.cycles_per_second;
        // Rounds to the nearest cycle: 1,000,000 cycles with slaveAdjust 1.5 gives 1,500,000.
        slave.adjustedClock = (int) ((slave.cycles_per_second * slaveAdjust) + .5);

        //coordinate separate clocks
        if (master_clock.adjustedClock != slave_clock.adjustedClock) {
            // The batch always runs on the faster clock, so end_of_cycles, next_power and the TTL
            // count fast ticks.
            slow_master = master_clock.adjustedClock < slave_clock.adjustedClock;
            //ensure the slower clock runs at slower speed
            MasterClock fast = slow_master ? slave_clock : master_clock;
            MasterClock slow = slow_master ? master_clock : slave_clock;
            //ratio between fast/slow clock
            clock_ratio = fast.adjustedClock / (slow.adjustedClock * 1d);
            //slows down the slow clock by checking offsets
            CyclesToExecute clock_synchroniser = new CyclesToExecute((slow.adjustedClock / ((fast.adjustedClock - slow.adjustedClock) * 1d)) + 1);
            //fast clock tick at which the slow clock next skips a cycle
            clock_offset = fast.tick;
            // The synchroniser yields slow/(fast-slow)+1 fast ticks between skips; with fast
            // 4,000,000 and slow 3,000,000 that is 4, so the slow clock runs 3 of every 4 fast
            // ticks, 3,000,000 per second.
            clock_offset += clock_synchroniser.next();

            clock_cycle = new Cycle_Batch(fast) {
                protected void run() {
                    do {
                        clock.clockCycle();
                        //sync normal master with slow master
                        if (clock_offset == clock.tick) {
                            //skip the slow clock on this tick
                            clock_offset += clock_synchroniser.next();
                        } else {
                            // Cycle_Batch advances only its own clock's tick, so the slow clock's
                            // tick is advanced here.
                            slow.clockCycle();
                            slow.tick++;
                        }
                    } while (running &= ++clock.tick != end_of_cycles);
                }
                // Refused while running, since clocks and batch bounds would change under the
                // loop.
                void reset() {
                    if (running) {
                        System.out.println("Can't reset clocks while in main loop");
                        return;
                    }
                    super.reset();
                    slow.reset();
                    clock_offset = clock_synchroniser.next();
                }
            };
            // Only here can the slave figure be added to status().
            reportableSlave = slave_clock.isReportable;
        } else {
            //separate clocks running at the same speed
            slow_master = false;
            reportableSlave = false;
            MasterClock slow = slave_clock;
            clock_ratio = 1;
            clock_cycle = new Cycle_Batch(master_clock) {
                protected void run() {
                    do {
                        clock.clockCycle();
                        slow.clockCycle();
                        slow.tick++;
                    } while (running &= ++clock.tick != end_of_cycles);
                }
                void reset() {
                    super.reset();
                    slow.reset();
                }
            };
        }

        // Re-applies the audio sample rate after a clock change, once audio has been opened, and
        // rescales a pending TTL with the new ratio; longTTL was divided by the old ratio in
        // updateClocksCommon, so ratio 2 with 1000 ticks left becomes 500 and then 1500 under
        // ratio 3.
        if (sound_chip_available) audioPlugin.applySampleRate();
        if (TTL_active) {
            calculateTTL(longTTL);
        }
    }

    // single clock
    public void initialise_clocks(MasterClock master,  double POWER_FREQUENCY) {
        if (updateClocksCommon(master, POWER_FREQUENCY)) return;
        master.adjustedClock = master.cycles_per_second;
        reportableSlave = slow_master = false;
        clock_ratio = 1;
        clock_cycle = new Cycle_Batch(master_clock);

        if (sound_chip_available) audioPlugin.applySampleRate();
        if (TTL_active) {
            calculateTTL(longTTL);
        }
    }
    /**
     * Returns true to abort the caller when the loop is running.
     */
    private boolean updateClocksCommon(MasterClock master, double POWER_FREQUENCY) {
        if (running) {
            System.out.println("Can't update clocks while in main loop");
            return true;
        }
        master_clock =  master;
        this.POWER_FREQUENCY=  POWER_FREQUENCY;
        // At 50 Hz this is 20,000,000 ns per power cycle.
        OPTIMAL_TIME = (long) (1000000000 / POWER_FREQUENCY);
        if (TTL_active && slow_master) {
            longTTL /= clock_ratio;
        }
        return false;
    }

    /**
     * Inner class, so every batch shares the scheduler's tick fields; one batch runs until the
     * next power pulse, or earlier when a TTL expires.
     */
    public class Cycle_Batch {
        final MasterClock clock;
        private final CyclesToExecute cycles_per_frame ;

        /**
         * Cycles per frame is adjustedClock / POWER_FREQUENCY; 1,000,001 at 50 Hz gives 20,000.02,
         * so about one frame in 50 gets 20,001.
         */
        Cycle_Batch(MasterClock c) {
            clock = c;
            //cycles per power cycle
            cycles_per_frame = new CyclesToExecute(clock.adjustedClock / POWER_FREQUENCY);
            // reset is virtual, so a subclass's reset also runs during construction.
            reset();
        }

        /**
         * A new batch is computed only once the previous one reached its end, so a batch cut short
         * by a command resumes where it stopped.
         */
        public void execute() {
            //exhausted current batch of cycles ?
            if (clock.tick == end_of_cycles) {
                //next batch of cycles
                end_of_cycles = get_next_cycle_batch();
            }
            run();
        }

        void run() {
            // At least one cycle always executes; the loop ends at end_of_cycles or when
            // executeCommand clears running, and running stays false until the game loop sets it
            // again.
            do {
                clock.clockCycle();
            } while (running &= ++clock.tick != end_of_cycles);
        }

        int get_next_cycle_batch() {
            if (TTL_active) {
                // A zero longTTL means the previous batch was cut to the expiry tick: the callback
                // fires, then the batch runs on to the pending pulse, or past it if already there.
                if (longTTL == 0) {
                    TTL_active = false;
                    TTL_Cycle.run();
                    TTL_Cycle = nullCommand;
                    return next_power != clock.tick ? next_power : get_next_cycle_batch();
                }
                // Charges the ticks executed since the last check against the TTL.
                longTTL -= clock.tick - last_check;
                last_check = clock.tick;
            }
            //the next power pulse should be triggered at this time
            next_power += cycles_per_frame.next();
            // The power pulse is signalled when a batch ending at the new pulse is scheduled.
            master_clock.powerCycle();
            //check whether the TTL expires within this batch
            if(TTL_active && longTTL <= next_power-clock.tick ) {
                int ret=(int) longTTL;
                longTTL=0;
                // A TTL that has already run out fires now, through the check above.
                return ret > 0 ? clock.tick+ret : get_next_cycle_batch();
            }
            return next_power;
        }
        void reset() {
            clock.reset();
            // Starts the first batch one frame after the reset clock's tick.
            end_of_cycles = next_power = clock.tick + cycles_per_frame.next();
        }

        /**
         * Ends the current batch at the pending pulse instead of a TTL expiry point.
         */
        void cancelTTL() {
            end_of_cycles = next_power;
        }
    }

 // spreads a fractional number of cycles per interval over successive intervals
    private static class CyclesToExecute {
        /**
         * cycle_correction and remainder stay below precision, so their sum stays under
         * 2,000,000,000 and fits an int.
         */
        int cycle_correction;
        final int remainder;
        final int  cycles_per_interval;
        /**
         * The fraction is held as whole billionths.
         */
        private final int precision = 1000000000;
        CyclesToExecute(double pd) {
            cycles_per_interval = (int) pd;
            remainder = (int)((pd - cycles_per_interval) * precision);
        }
        int next() {
            // With pd 2.25, remainder is 250,000,000 and the results run 2, 2, 2, 3 repeatedly.
            if ((cycle_correction += remainder) >= precision) {
                cycle_correction -= precision;
                return (cycles_per_interval + 1);
            }
            return cycles_per_interval;
        }
    }

    /**
     * Pausing only raises stop; resuming starts a new loop thread.
     */
    void pause(boolean pause) {
        if (pause) {
            stop = true;
        } else {
            stop = false;
            start();
        }
    }

    public void limitSpeed(boolean limitSpeed) {
        // Acts only on a change; startAudio also requires limit_speed, so audio stops when running
        // unthrottled.
        if( (limitSpeed ^ limit_speed)) {
            limit_speed = limitSpeed;
            if(sound_chip_available) startAudio(limit_speed);
        }
    }

    /**
     * Gives grouped cycle counts, the slave's when reportable, and the lag in milliseconds in
     * brackets.
     */
    public String status() {
        DecimalFormat formatter = new DecimalFormat("#,###");
        return (formatter.format(master_clock.get_reportable())+ 
                (reportableSlave ?  " / " + formatter.format(slave_clock.get_reportable())  :  "")  +" (" + lag +")");
    }

    /**
     * While the loop runs, the command is deferred to the loop thread between batches; otherwise
     * it runs at once on the caller's thread.
     */
    public void executeCommand(Runnable oneShot,boolean restart) {
        this.restart=restart;
        if(running) {
            executeCommand=oneShot;
            stop=true;
            running=false;
        } else {
            oneShot.run();
       }
    }
    //call the cycle after a set number of cycles
    public void set_TTL(long TTL,Runnable cycle) {
        // A zero TTL is ignored.
        if(TTL!=0) {
            TTL_Cycle=cycle;
            TTL_active=true;
            calculateTTL(TTL);
        }
    }

    private void calculateTTL(long TTL) {
        // With a slow master the batch counts fast slave ticks, so 1000 master cycles at ratio 1.5
        // become 1500 ticks; the cast truncates.
        longTTL = (long) ((slow_master ? TTL*clock_ratio : TTL ));
        last_check=clock_cycle.clock.tick;
    }

    /**
     * Also pulls end_of_cycles back to the pulse so a shortened batch does not stop early.
     */
    public void cancelTTL() {
        TTL_Cycle=nullCommand;
        TTL_active=false;
        clock_cycle.cancelTTL();
    }
    public void reset() {
        clock_cycle.reset();
    }

    public int timeout() {
        MasterClock od = slow_master ? slave_clock : master_clock;
        // Remaining whole seconds on the batch clock, truncated; 7,000,000 ticks left at 3,500,000
        // per second gives 2.
        return (int) ((longTTL-(od.tick-last_check))/od.adjustedClock);
    }
    //connect audio plugin to scheduler
    public void connectAudio(AUDIOPLUGIN audioPlugin) {
        // Audio is stopped, the driver reopened, then restarted for the current speed setting.
        if(running) {
            System.out.println("Can't update audio while in main loop");
            return;
        }
        startAudio(false);
        this.audioPlugin = audioPlugin;
        updateAudioDriver();
        startAudio(limit_speed);
    }
 // open the audio driver and configure the plugin
    private void updateAudioDriver() {
        // Stays false if opening fails with an exception, so later calls leave the driver alone.
        sound_chip_available = false;
        audioDriver.open(sampleRate, audioPlugin.channels, bufferSize);
        // The plugin follows the rate the driver actually opened, which may differ from the one
        // requested.
        audioPlugin.setSampleRate(audioDriver.sampleRate);
        audioPlugin.setBufferSize(bufferSize);
        audioPlugin.applySampleRate();
        sound_chip_available = true;
    }

    private  void updateLatencyGoal() {
        audioPlugin.setBufferSize(bufferSize);
        audioDriver.setLatencyGoal(bufferSize);
    }
    
    public void setSampleRate(float sampleRate) {
        if(this.sampleRate!= sampleRate) {
         // Rates outside 8,000 to 192,000 Hz are reported and ignored.
         if(sampleRate<8000 || sampleRate>192000 ) {
                System.out.println("Sample rate out of range:"+sampleRate);
                return;
                    }
                    this.sampleRate = sampleRate;
                    if (sound_chip_available) executeCommand(applySampleRate,true);
            }
        }

    public void refreshAudio() {
        if(sound_chip_available) {
            startAudio(false);
            executeCommand(applySampleRate,true);
            startAudio(limit_speed);
        }
    }
    public static final Runnable nullCommand =()->{};
    private final Runnable resetAudio=()->startAudio(limit_speed);
    private final Runnable applySampleRate=this::updateAudioDriver;
    private final Runnable applyBufferSize=this::updateLatencyGoal;

    /**
     * Stops audio now, then restarts it on the loop thread according to the current settings.
     */
    public void enableAudio() {
        startAudio(false);
        executeCommand(resetAudio,true);
    }

    public void setBufferSize(int milliseconds) {
        if(bufferSize!= milliseconds) {
            bufferSize = milliseconds;
            if (sound_chip_available) {
                executeCommand(applyBufferSize, true);
            }
            // Recomputed even without audio; 100 ms gives 100,000,000 ns.
            timeOffset = bufferSize * 1000000L;
        }
    }
    //start / stop audio engine
    private void startAudio(boolean start) {
        // Audio plays only when requested, speed is limited and ENABLE_AUDIO is set.
        start &= (limit_speed & GameLoopController.ENABLE_AUDIO);
        if(sound_chip_available && audioPlugin.ON!=start) {
            audioPlugin.ON=start;
            // Clearing lag stops the pacing from correcting for a stale latency.
            if(!start) lag=0;
            audioDriver.start(start);
        }
    }
    //let the game loop continue after the next command
    public void allowRestart() {
        // Lets the loop run when it starts, or continue after the next stop.
        restart=true;
    }
}
