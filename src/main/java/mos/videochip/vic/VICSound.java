/*
 * Emulates a sound generator with four oscillators that are stepped from the master clock. Their
 * output bits are summed into an accumulator, and each audio sample turns that sum into a voltage,
 * filters it, applies gain and writes it as a 16-bit big-endian value. The anonymous AUDIOPLUGIN
 * drives everything: clockCycle steps the oscillators and sums their bit 7 on every tick with
 * clock bit 2 set, then calls getWaveform whenever the fractional sample counter passes one.
 * Oscillator 3 shares the noise shift register held by the outer class. reset restores that
 * register and the inherited lastClock, so the next sample period is measured from tick zero.
 */
package mos.videochip.vic;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;

import pcb.AUDIO;

/**
 * The public volume and osc fields are the settings other code changes; volume multiplies the
 * table index, so it must keep that index inside voltagefunction.
 */
public class VICSound extends AUDIO {
    
    /**
     * A square-wave voice: an 8-bit shift register that shifts left on each counter expiry and
     * feeds in the inverse of its bit 7, so when enabled and started from zero, bit 7 is low for
     * eight shifts and then high for eight.
     */
    public static class Oscillator {
        
        /**
         * Only bits 0 to 7 are ever read; bits pushed above them by the left shift are ignored.
         */
        int shift;
        /**
         * Counts up from the reload value; the register shifts on the call that finds it at 127 or
         * more.
         */
        int counter;
        int frequency;
        boolean ON;
        
        int amp() {
            return (shift & 0b10000000) == 0b10000000 ? 255 : 0;
        }
        
        /**
         * Bit 7 enables the voice and the low seven bits become the reload value, e.g. 0x85 gives
         * ON with frequency 5.
         */
        public void set(int value) {
            ON = (value & 0b10000000) == 0b10000000;
            frequency = value & 0x7F;
        }
        
        /**
         * After a reload the register shifts once every 128 - frequency calls: frequency 120
         * shifts every 8 calls, 127 on every call; the counter starts at 0, so the first shift
         * takes 128 calls. With ON false zeros are fed in, and within eight shifts bit 7 falls low
         * and the voice goes silent.
         */
        void generate() {
            if(counter++ >= 127) {
                counter = frequency;
                shift = shift << 1 | (shift >> 7 ^ 1) & (ON ? 1 : 0);
            }
        }
        
    }
    
    /**
     * Indexed in getWaveform by (averaged level + 1) * volume; entry 0 is 0, so volume 0 always
     * yields silence.
     */
    public static float[] voltagefunction = {
        
        0, 148.28f, 296.55f, 735.97f, 914.88f, 1126.89f, 1321.86f, 1503.07f,
        1603.5f, 1758.0f, 1913.98f, 2070.94f, 2220.36f, 2342.91f, 2488.07f,
        3188.98f, 3285.76f, 3382.53f, 3479.31f, 3576.08f, 3672.86f, 3769.63f,
        3866.41f, 3963.18f, 4059.96f, 4248.1f, 4436.24f, 4624.38f, 4812.53f,
        5000.67f, 5188.81f,
        
        5192.91f, 5197.0f, 5338.52f, 5480.04f, 5621.56f, 5763.07f, 5904.59f,
        6046.11f, 6187.62f, 6329.14f, 6609.31f, 6889.47f, 7169.64f, 7449.8f,
        7729.97f, 7809.36f, 7888.75f, 7968.13f, 8047.52f, 8126.91f, 8206.3f,
        8285.69f, 8365.07f, 8444.46f, 8523.85f, 8603.24f, 8905.93f, 9208.63f,
        9511.32f, 9814.02f,
        
        9832.86f, 9851.7f, 9870.54f, 9889.38f, 9908.22f, 9927.07f, 9945.91f,
        9964.75f, 9983.59f, 10002.43f, 10021.27f, 10040.12f, 10787.23f, 11534.34f,
        12281.45f,
        
        12284.98f, 12288.5f, 12292.03f, 12295.56f, 12299.09f, 12302.62f, 12306.15f,
        12309.68f, 12313.21f, 12316.74f, 12320.26f, 12323.79f, 12327.32f,
        13113.05f, 13898.78f, 13910.58f, 13922.39f, 13934.19f, 13945.99f, 13957.8f,
        13969.6f, 13981.4f, 13993.21f, 14005.01f, 14016.81f, 14028.62f, 14040.42f,
        14052.22f, 14064.03f,
        
        16926.31f, 16987.04f, 17047.77f, 17108.5f, 17169.23f, 17229.96f, 17290.69f,
        17351.42f, 17412.15f, 17472.88f, 17533.61f, 17594.34f, 17655.07f, 17715.8f,
        17776.53f, 17837.26f, 18041.51f, 18245.77f, 18450.02f, 18654.28f, 18858.53f,
        19062.78f, 19267.04f, 19471.29f, 19675.55f, 19879.8f, 20084.05f, 20288.31f,
        20417.74f, 20547.17f, 20676.61f, 20774.26f, 20871.91f, 20969.55f, 21067.2f,
        21164.85f, 21262.5f, 21360.15f, 21457.8f, 21555.45f, 21653.09f, 21750.74f,
        21848.39f, 21946.04f, 22043.69f, 22141.34f, 22212.33f, 22283.33f, 22354.33f,
        22425.33f, 22496.32f, 22567.32f, 22638.32f, 22709.32f, 22780.31f, 22851.31f,
        22922.31f, 22993.31f, 23064.3f, 23135.3f, 23206.3f, 23255.45f, 23304.6f,
        23353.75f, 23402.91f, 23452.06f, 23501.21f, 23550.36f, 23599.51f, 23648.67f,
        23768.81f, 23888.96f, 24009.11f, 24129.26f, 24249.41f, 24369.56f, 24451.92f,
        24534.28f, 24616.63f, 24698.99f, 24781.35f, 24863.7f, 24946.06f, 25028.42f,
        25110.77f, 25193.13f, 25275.49f, 25357.84f, 25440.2f, 25522.56f, 25604.92f,
        25658.87f, 25712.83f, 25766.79f, 25820.75f, 25874.71f, 25928.66f, 25982.62f,
        26036.58f, 26090.54f, 26144.49f, 26198.45f, 26252.41f, 26306.37f, 26360.33f,
        26414.28f, 26501.23f, 26588.17f, 26675.12f, 26762.06f, 26849.01f, 26935.95f,
        27022.9f, 27109.84f, 27196.78f, 27283.73f, 27370.67f, 27457.62f, 27544.56f,
        27631.51f, 27718.45f, 27726.89f, 27735.33f, 27743.78f, 27752.22f, 27760.66f,
        27769.1f, 27777.54f, 27785.98f, 27794.43f, 27802.87f, 27811.31f, 27819.75f,
        27828.19f, 27836.63f, 27845.08f, 27853.52f, 27861.96f, 27870.4f, 27878.84f,
        27887.28f, 27895.73f, 27904.17f, 27912.61f, 27921.05f, 27929.49f, 27937.93f,
        27946.38f, 27954.82f, 27963.26f, 27971.7f, 27980.14f, 27988.58f, 27997.03f,
        28005.47f, 28013.91f, 28022.35f, 28030.79f, 28039.23f, 28047.68f, 28056.12f,
        28064.56f, 28073.0f, 28081.44f, 28089.88f, 28098.33f, 28106.77f, 28115.21f,
        28123.65f, 28132.09f, 28140.53f, 28148.98f, 28157.42f, 28165.86f, 28174.3f,
        28182.74f, 28191.18f, 28199.63f, 28208.07f, 28216.51f, 28224.95f, 28233.39f,
        28241.83f, 28250.28f, 28258.72f, 28267.16f, 28275.6f, 28284.04f, 28292.48f,
        28300.93f, 28309.37f, 28317.81f, 28326.25f, 28334.69f, 28343.13f, 28351.58f,
        28360.02f, 28368.46f, 28376.9f, 28385.34f, 28393.78f, 28402.23f, 28410.67f,
        28419.11f, 28427.55f, 28435.99f, 28444.43f, 28452.88f, 28461.32f, 28469.76f,
        28478.2f, 28486.64f, 28495.08f, 28503.53f, 28511.97f, 28520.41f, 28528.85f,
        28537.29f, 28545.73f, 28554.18f, 28562.62f, 28571.06f, 28579.5f, 28587.94f,
        28596.38f, 28604.83f, 28613.27f, 28621.71f, 28630.15f, 28638.59f, 28647.03f,
        28655.48f, 28663.92f, 28672.36f, 28680.8f, 28689.24f, 28697.68f, 28706.13f,
        28714.57f, 28723.01f, 28731.45f, 28739.89f, 28748.33f, 28756.78f, 28765.22f,
        28773.66f, 28782.1f, 28790.54f, 28798.98f, 28807.43f, 28815.87f, 28824.31f,
        28832.75f, 28841.19f, 28849.63f, 28858.08f, 28866.52f, 28874.96f, 28883.4f,
        28891.84f, 28900.28f, 28908.73f, 28917.17f, 28925.61f, 28934.05f, 28942.49f,
        28950.93f, 28959.38f, 28967.82f, 28976.26f, 28984.7f, 28993.14f, 29001.58f,
        29010.03f, 29018.47f, 29026.91f, 29035.35f, 29043.79f, 29052.23f, 29060.68f,
        29069.12f, 29077.56f, 29086.0f, 29094.44f, 29102.88f, 29111.33f, 29119.77f,
        29128.21f, 29136.65f, 29145.09f, 29153.53f, 29161.98f, 29170.42f, 29178.86f,
        29187.3f, 29195.74f, 29204.18f, 29212.63f, 29221.07f, 29229.51f, 29237.95f,
        29246.39f, 29254.83f, 29263.28f, 29271.72f, 29280.16f, 29288.6f, 29297.04f,
        29305.48f, 29313.93f, 29322.37f, 29330.81f, 29339.25f, 29347.69f, 29356.13f,
        29364.58f, 29373.02f, 29381.46f, 29389.9f, 29398.34f, 29406.78f, 29415.23f,
        29423.67f, 29432.11f, 29440.55f, 29448.99f, 29457.43f, 29465.88f, 29474.32f,
        29482.76f, 29491.2f,
    };
    
    /**
     * Starts all ones; only bits 0, 3, 12, 14 and 15 are read, so bits shifted above 15 have no
     * effect.
     */
    private int noise_LFSR = 0xFFFF;
    /**
     * Sum of the four bit-7 outputs over the counted ticks since the last sample; getWaveform
     * clears it after using it.
     */
    private int accumulator;
    public AUDIOPLUGIN audioplugin;
    public int volume;
    /**
     * Index 3 is the noise voice; index 0 is stepped least often by clockCycle.
     */
    public final Oscillator osc[] = new Oscillator[4];
    
    public VICSound(MasterClock clock) {
        
        //sound generator initialization
        osc[0] = new Oscillator();
        osc[1] = new Oscillator();
        osc[2] = new Oscillator();
        // Noise voice: same counter timing, but its register shifts only when LFSR bit 0 is 1,
        // while the LFSR itself advances on every expiry whether or not the voice shifted.
        osc[3] = new Oscillator() {
            
            @Override
            public void generate() {
                if(counter++ >= 127) {
                    counter = frequency;
                    if((noise_LFSR & 1) == 1)
                        shift = shift << 1 | (shift >> 7 ^ 1) & (ON ? 1 : 0);
                    // With ON set, the new LFSR bit is the XOR of bits 3, 12, 14 and 15; with ON
                    // clear, gate4 is forced to 1 and the register fills with ones. From 0xFFFF
                    // with ON: gate1 = gate2 = 0, gate3 = 1, gate4 = 0, so a zero enters and the
                    // next expiry skips the voice shift.
                    int bit3 = (noise_LFSR >> 3) & 1;
                    int bit12 = (noise_LFSR >> 12) & 1;
                    int bit14 = (noise_LFSR >> 14) & 1;
                    int bit15 = (noise_LFSR >> 15) & 1;
                    int gate1 = bit3 ^ bit12;
                    int gate2 = bit14 ^ bit15;
                    int gate3 = gate1 ^ gate2 ^ 1;
                    int gate4 = (gate3 & (ON ? 1 : 0)) ^ 1;
                    noise_LFSR = noise_LFSR << 1 | gate4;
                }
            }
            
        };
        
        audioplugin = new AUDIOPLUGIN(false, clock) {
            
            // Filter state lives in the plugin: lowpassbuf is the previous low-pass output and
            // highpassbuf a running level that is subtracted; both betas are 0 until
            // applySampleRate runs.
            float lowpassbuf;
            float highpassbuf;
            float lowpassbeta;
            float highpassbeta;
            
            @Override
            public void getWaveform() {
                //audio
                
                int period = (int)(clock.tick - VICSound.this.lastClock);
                if(period == 0) period = 1;
                VICSound.this.lastClock = (int)clock.tick;
                
                // For a period that is a multiple of eight, half the ticks are counted, so the
                // accumulator lies between 0 and 2 * period and the level between 0 and 14.
                // Example: period 8 with all four voices high gives 4 ticks * 4 = 16, then 16 * 7
                // / 8 = 14, so the index is 15 * volume; with all voices low the index is volume.
                float o = voltagefunction[(int)(accumulator * 7 / period + 1) * volume];
                
                //sound filter (low pass filter)
                o = lowpassbuf * lowpassbeta + o * (1f - lowpassbeta);
                lowpassbuf = o;
                
                //sound filter (high pass filter)
                o -= highpassbuf;
                highpassbuf += o * highpassbeta;
                
                //sound volume
                o *= VICSound.this.gain;
                
                //clamp amplitude
                int out;
                // Clamped to the signed 16-bit range before it is split into bytes.
                if(o<(float) Short.MIN_VALUE) out = Short.MIN_VALUE;
                else if(o > (float) Short.MAX_VALUE) out = Short.MAX_VALUE;
                else out = (int) o;

                //a single sample (short)
                buffer[index++] = (byte)((out & 0xff00) >> 8);
                buffer[index++] = (byte)(out & 0x00ff);

                // Once the buffer is full, the scheduler is asked to output it.
                if(index == buffer.length) GameLoopController.scheduler.audioOut();
                accumulator = 0;
            }

            @Override
            public void clockCycle() {
                // Clock bits 2 to 5 divide the master clock by 2 at each stage, so oscillators 3,
                // 2, 1 and 0 run at halving rates; each inner test is reached only when the outer
                // bits are also set.
                if((clock.tick & 0b00000100) == 0b00000100) {
                    
                    osc[3].generate();
                    
                    if((clock.tick & 0b00001000) == 0b00001000) {
                        
                        osc[2].generate();
                        
                        if((clock.tick & 0b00010000) == 0b00010000) {
                            
                            osc[1].generate();
                            
                            if((clock.tick & 0b00100000) == 0b00100000) osc[0].generate();
                        }
                    }
                    // Runs only on ticks with clock bit 2 set, adding the same bit 7 that amp
                    // tests.
                    for(Oscillator oscilator:osc)
                        accumulator += (oscilator.shift >> 7) & 1;
                }
                // While the inherited ON flag is false, no samples are produced.
                if(ON) {
                    // Fractional sample clock: with sampleincrement 0.25, getWaveform runs about
                    // every fourth call, and subtracting 1 keeps the remainder so the rate
                    // averages out.
                    sample += sampleincrement;
                    if(sample > 1) {
                        sample = sample - 1;
                        getWaveform();
                    }
                }
            }

            @Override
            public void applySampleRate() {
                super.applySampleRate();
                // The betas are derived from the current sampleincrement after the superclass
                // update, as cycles per output sample.
                float cyclesPerSample = 1f / (float) sampleincrement;
                // lowpassbeta = 62 / (c + 62) and highpassbeta = 0.04 / (c + 0.04); for c = 20
                // these are about 0.756 and 0.002, so the subtracted level follows the signal very
                // slowly.
                lowpassbeta = 1f - cyclesPerSample / (cyclesPerSample + 62f);
                highpassbeta = 1f - cyclesPerSample / (cyclesPerSample + 25f / 625f);
            }
            
        };
    }
    
    /**
     * Oscillator registers and filter buffers keep their values.
     */
    public void reset() {
        noise_LFSR = 0xFFFF;
        lastClock = 0;
    }
}
